/*
 * Wraps a single Thrift client that reaches a remote trend data service over HTTP with the compact
 * protocol, and forwards each request to it. getInstance lazily builds one shared object bound to
 * the default endpoint. The public calls log and pass their arguments straight to that client.
 * Authenticate comes first, since its SessionBundle carries the SessionID that the other calls
 * take. getJSONBundle wraps the reply in a JSONResponseHandler and stores the session on it, so
 * the handler can later refetch through getInstance.
 */
package com.misara.io.itrend;

import com.misara.config.ConfigurationReader;
import com.misara.io.itrend.thrift.Credentials;
import com.misara.io.itrend.thrift.Hints;
import com.misara.io.itrend.thrift.ImageBundle;
import com.misara.io.itrend.thrift.NoDataException;
import com.misara.io.itrend.thrift.PenBundle;
import com.misara.io.itrend.thrift.PenGroup;
import com.misara.io.itrend.thrift.PlotHints;
import com.misara.io.itrend.thrift.SessionBundle;
import com.misara.io.itrend.thrift.SessionID;
import com.misara.io.itrend.thrift.TrendSpec;
import com.misara.io.itrend.thrift.iTrendDataService;
import com.misara.io.web.URLServiceManager;

import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.THttpClient;
import org.apache.thrift.transport.TTransportException;
import org.eclipse.jetty.util.ajax.JSON;

/**
 *
 * Root level object for accessing Data Exchange
 */
public class DataExchange {

    private static final Logger logger = LogManager.getLogger(DataExchange.class);
    
    private static final String DEFAULT_SERVICE = "/itrend_ws";
    private static final String DEFAULT_HOST = "service-host.example";
    private static final int DEFAULT_PORT = 8008; 
    
    /**
     * The one client every request method goes through; it stays null until the constructor builds
     * it.
     */
    private iTrendDataService.Client T_Client = null;
     
    private static volatile DataExchange myInstance = null;
 
    private DataExchange(URL url) {
        try {
            URLServiceManager m = URLServiceManager.getManager(url.getHost());
            logger.info(url);
            // The transport takes its HTTP client from the manager looked up by this URL's host.
            THttpClient transport = new THttpClient(url.toString(), m.getHttpClient());
            // The server must speak the same compact encoding, or replies cannot be decoded.
            TCompactProtocol protocol = new TCompactProtocol( transport );
            T_Client = new iTrendDataService.Client(protocol);
            
            // The transport is opened here, before any request method can use it.
            transport.open();
            logger.trace("Established connection to thrift endpoint at " + url.toString());     
        } catch (TTransportException ex) {
            // A transport failure is only logged, and construction still completes.
            java.util.logging.Logger.getLogger(DataExchange.class.getName()).log(Level.SEVERE, null, ex);
        }
     }
    
    private DataExchange() throws MalformedURLException {
       // Builds the URL from the default constants: scheme http, DEFAULT_HOST, port 8008 and path
       // DEFAULT_SERVICE.
       this( new URL("http", DEFAULT_HOST, DEFAULT_PORT, DEFAULT_SERVICE));
    }
    
    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building one; volatile makes the
     * finished object visible to other threads.
     */
    public static DataExchange getInstance() {
        if (myInstance == null) {
            synchronized(DataExchange.class) {
                if (myInstance == null) {
                    try {
                        myInstance = new DataExchange();
                    } catch (MalformedURLException ex) {
                        // If the default URL cannot be built, the error is logged and null is
                        // returned.
                        logger.error(ex.getMessage(),ex);
                    }
                }
            }
        } 
        return myInstance;
    }
    

    /**
     * Testing method: builds a debug session id without contacting the service.
     * 
     */
    public SessionID generateTestSession(String name, int number) {
        // For example, name "demo" and number 3 give "demo_debug_session3".
        String sessionid = name + "_debug_session" + number;
        logger.info(sessionid);
        return new SessionID(sessionid );
    }

    public SessionBundle authenticate(Credentials creds) throws TException {
        logger.trace("Attempting to Authorize(" + creds.getUsername() + ")");
        return T_Client.authenticate(creds);
    }
    
    public SessionBundle ping(SessionID sid) throws TException {     
        logger.trace("ping(" + sid + ")");
        return T_Client.ping(sid);
    }

    public PenBundle getPenBundle(SessionID sid, PenGroup group) throws TException {
         logger.trace("getPenBundle(" + sid + "," + group + ")");
         return T_Client.getPenBundle(sid,group);
    }
 
    public List<PenGroup> getAllPenGroups(SessionID sid) throws TException {
         logger.trace("getAllPenGroups(" + sid + ")");
         return T_Client.getAllPenGroups(sid);               
    }
    
    public JSONResponseHandler getJSONBundle(SessionID sid, TrendSpec trendSpec) throws NoDataException, TException {
         logger.trace("getJSONBundle(" + sid + ")");
         // Delegates with an empty Hints, so the service applies its own defaults.
         return getJSONBundle(sid, trendSpec, new Hints());
    }
    
    public JSONResponseHandler getJSONBundle(SessionID session, TrendSpec trendSpec, Hints options) throws NoDataException, TException {
        JSONResponseHandler handler = new JSONResponseHandler(T_Client.getJSONBundle(session, trendSpec, options));
        // The session is kept on the handler so that its requery() can repeat this call.
        handler.setSession(session);
        return handler;
    }
    
    public ImageBundle getImageBundle(SessionID sid, TrendSpec trendSpec, PlotHints options) throws NoDataException, TException {
        logger.trace("getImageBundle(" + sid + ")");
        return T_Client.getImageBundle(sid, trendSpec, options);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)  {
        // Configuration is loaded from the bundled resource before any connection is made.
        ConfigurationReader.processConfigurationFile(new InputStreamReader(DataExchange.class.getResourceAsStream("/com/misara/itrend4/app_config.json")));

        try {
            // Calls the URL constructor directly, so this run does not create or touch the shared
            // instance.
            DataExchange dataX = new DataExchange( new URL("http://service-host.example:8008/itrend_ws"));
            SessionBundle sessionBundle = dataX.authenticate(new Credentials("test.admin@mail.example","PASSWORD_PLACEHOLDER", new Hints()));
            
            // Pings with the session id from authentication and keeps the newer bundle.
            sessionBundle = dataX.ping(sessionBundle.getSessionid());
            logger.info(sessionBundle.getData());
             
            // The bundle's data string must hold a JSON object, because the parsed result is cast
            // to Map.
            Map json = (Map) JSON.parse(sessionBundle.getData());
            System.out.println(JSON.toString(json));

        } catch (MalformedURLException ex) {
            java.util.logging.Logger.getLogger(DataExchange.class.getName()).log(Level.SEVERE, null, ex);
        } catch (TException ex) {
            java.util.logging.Logger.getLogger(DataExchange.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    
    
 
}
