/*
 * Wraps a generated Thrift HmiDataService client that talks over HTTP with the compact protocol.
 * The constructor asks URLServiceManager for the manager of the host id, builds the endpoint from
 * its host URL plus the service path, reuses its HTTP client, and opens the transport. Every API
 * method is synchronized on the instance, so calls sharing this one client and transport run one
 * at a time. Each method passes its arguments to the matching service call and returns that call's
 * result or exceptions unchanged.
 */
package com.misara.io.datafeed.thrift;

import com.misara.io.datafeed.thrift.stubs.GeneralException;
import com.misara.io.datafeed.thrift.stubs.HMIClientID;
import com.misara.io.datafeed.thrift.stubs.HMITagDBItems;
import com.misara.io.datafeed.thrift.stubs.HMITagServers;
import com.misara.io.datafeed.thrift.stubs.HMITagUpdates;
import com.misara.io.datafeed.thrift.stubs.HMIUserCredentials;
import com.misara.io.datafeed.thrift.stubs.HmiDataService;
import com.misara.io.datafeed.thrift.stubs.TagWriteItem;
import com.misara.io.datafeed.thrift.stubs.UserLevel;
import com.misara.io.web.URLServiceManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransportException;

public class HMIClient {
    
    private static final String DEFAULT_SERVICE = "/hmi_client_ws";
    /**
     * Null here means the no-argument constructor asks URLServiceManager for a manager with a null
     * host id.
     */
    private static final String DEFAULT_HOSTID = null;
    
    private String gService;
    private String gHostID = null;
    private HmiDataService.Client gClient;
    
    // CONSTRUCTORS
    public HMIClient(String hostID, String service) {
        gHostID = hostID;
        gService = service;
        try {        
            URLServiceManager m = URLServiceManager.getManager(gHostID);
            // The endpoint is the manager's host URL with the service path appended, so the
            // service string should begin with a slash, as the default does.
            THttpClient transport = new THttpClient(m.getHostURL() + gService, m.getHttpClient());
            TCompactProtocol protocol = new TCompactProtocol(transport);
            // The client is assigned before open. A TTransportException here is logged and
            // rethrown, so callers learn of it at construction.
            gClient = new HmiDataService.Client(protocol);
            transport.open();
        } catch(TTransportException ex) {
            Logger.getLogger(HMIClient.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }        
    }
    
    public HMIClient(String hostID) {
        // Uses the default service path with the given host id.
        this(hostID, DEFAULT_SERVICE);
    }
    
    public HMIClient() {
        this(DEFAULT_HOSTID, DEFAULT_SERVICE);
    }
    
    // START API FUNCTION LIST
    public synchronized HMIClientID registerHMIClient(HMIClientID client_id) 
                                       throws GeneralException, TException {
        // Returns the id the service sends back, which may differ from the one passed in.
        return gClient.registerClient(client_id);    
    }
    
    public synchronized HMITagServers getAllTagServers(HMIClientID client_id) 
                                        throws GeneralException, TException {
        return gClient.getAllTagServers(client_id);
    }
    
    public synchronized HMITagDBItems getTagDatabase(HMIClientID client_id, 
                                 HMITagServers servers) 
                                 throws GeneralException, TException {
        return gClient.getTagDatabase(client_id, servers);
    }
    
    public synchronized HMITagUpdates getTagUpdates(HMIClientID client_id, 
                                   HMITagServers servers) 
                                   throws GeneralException, TException {
        // Callers poll with this method, passing the same client id and server set used for
        // getTagDatabase.
        return gClient.getTagUpdates(client_id, servers);        
    }
    
    public synchronized UserLevel authenticateClient(HMIClientID client_id, 
                                    HMIUserCredentials cred) 
                                    throws GeneralException, TException {
        return gClient.authenticateClient(client_id, cred);                
    }
    
    public synchronized void deauthenticateClient(HMIClientID client_id) 
                             throws GeneralException, TException {
        gClient.deauthenticateClient(client_id);
    }
    
    public synchronized void writeTag(HMIClientID client_id, TagWriteItem twi) 
                             throws GeneralException, TException {
        // Sends a single write item, with no return value, and reports failure only through the
        // declared exceptions.
        gClient.writeTag(client_id, twi);
    }

}
