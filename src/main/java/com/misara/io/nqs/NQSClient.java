package com.misara.io.nqs;

import com.misara.io.nqs.thrift.QueryService;
import com.misara.io.nqs.thrift.ResultSet;
import com.misara.io.web.URLServiceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransportException;

/**
 * A client for access to remote Query Service
 *
 * @see QueryService
 */
public class NQSClient {

    // DEFAULTS ::
    //  default endpoint service
    private static final String DEFAULT_SERVICE = "/DatabaseService/nqs";
    // default host reference (null for default host)
    private static final String DEFAULT_HOSTID = null;

    // service path, skipping host reference
    private String gService;
    // host reference
    private String gHostID = null;
    // internal Thrift client
    private QueryService.Client gClient;

    /**
     * Create a QueryClient with the given Host ID and Service Path
     *
     * @see URLServiceManager
     * @param hostID host ID for a known host, or null for default
     * @param service string for the service to connect to
     * @param headers headers to use in web-based requests (null for defaults)
     */
    public NQSClient(String hostID, String service, Map<String, String> headers) {
        // A transport error is logged and rethrown, so callers learn of it at construction.
        try {
            // setup client
            gHostID = hostID;
            gService = service;
            URLServiceManager manager = URLServiceManager.getManager(gHostID);

            // Host URL and service path are joined with no separator added, so the service should
            // start with "/", as DEFAULT_SERVICE does.
            THttpClient transport = new THttpClient (manager.getHostURL() + gService, manager.getHttpClient());
            if (headers != null) {
                // Custom headers go on every request sent through this transport; null keeps the
                // transport's own defaults.
                transport.setCustomHeaders(headers);
            }
            // The server must also use the compact protocol, or the first call fails to decode.
            TCompactProtocol protocol = new TCompactProtocol(transport);
            gClient = new QueryService.Client(protocol);
            transport.open();
        } //--end try
        catch (TTransportException ex) {
            Logger.getLogger(NQSClient.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }

    }

    /**
     * Create a QueryClient with the given host ID, using default service path
     *
     * @param hostID host ID for a known host, or null for default
     * @param headers headers to use in web-based requests (null for defaults)
     */
    public NQSClient(String hostID, Map<String, String> headers) {
        this(hostID, DEFAULT_SERVICE, headers);
    }

    /**
     * Create a QueryClient with the given Host ID and Service Path
     *
     * @param hostID host ID for a known host, or null for default
     * @param service string for the service to connect to
     */
    public NQSClient(String hostID, String service) {
        this(hostID, service, null);
    }

    /**
     * Create a QueryClient with the given host ID, using default service path
     *
     * @param hostID host ID for a known host, or null for default
     */
    public NQSClient(String hostID) {
        this(hostID, DEFAULT_SERVICE);
    }

    /**
     * Create a QueryClient with the default host and service path
     */
    public NQSClient() {
        // A null host ID selects the default host, as documented for hostID above.
        this(DEFAULT_HOSTID, DEFAULT_SERVICE);
    }

    /**
     * run a query with substitutions (dumps the calling stack, then runs as a SELECT)
     *
     * @param name query name
     * @param args substitution variables and values
     * @return the result set
     * @throws TException
     */
    public ResultSet runQuery(String name, Map<String, String> args) throws TException {
        // Prints the current stack to standard error on every call, then behaves exactly like
        // runSelect.
        Thread.dumpStack();
        return runSelect(name, args);
    }

    /**
     * run a SELECT query with substitutions
     *
     * @param name query name
     * @param args substitution variables and values
     * @return the result set
     * @throws TException
     */
    public ResultSet runSelect(String name, Map<String, String> args) throws TException {
        Map<String, String> substitutions;
        // Null args become an empty map, so the Thrift call always gets a map; a non-null map is
        // passed on as given.
        if (args == null) {
            substitutions = new HashMap<>(); // # empty map
        } else {
            substitutions = args;
        }
        // Only name and substitutions vary; the empty first argument and false are sent on every
        // call.
        return gClient.runQuery("", name, substitutions, false); // unsigned
    }

    /**
     * run an UPDATE query with substitutions
     *
     * @param name query name
     * @param args substitution variables and values
     * @return the result set
     * @throws TException
     */
    public ResultSet runUpdate(String name, Map<String, String> args) throws TException {
        Map<String, String> substitutions;
        if (args == null) {
            substitutions = new HashMap<>(); // # empty map
        } else {
            substitutions = args;
        }
        // Same null handling as runSelect; an update still returns a ResultSet.
        return gClient.runUpdate("", name, substitutions, false); // unsigned
    }

}
