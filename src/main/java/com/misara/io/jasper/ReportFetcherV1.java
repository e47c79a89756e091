/*
 * Fetches reports from a JasperSoft report server over HTTPS and can save them to a file the user
 * picks. Each fetch first logs in with HTTP Basic credentials taken from two system properties to
 * get a JSESSIONID cookie. It then sends a GET on a second client that carries that id in a
 * hand-built Cookie header. queryReport builds the REST URL from an OPTIONS map and returns the
 * raw body; the input-control methods turn that body into text or JSON. saveReport runs the fetch
 * in a SwingWorker behind a ProgressMonitor and then asks where to write the bytes. Both
 * credential properties must be set before any fetch.
 */
package com.misara.io.jasper;

import biz.misara.io.file.GeneralFileIO;

import com.misara.io.log.scalyr.ScalyrLogDelegator;
import com.scalyr.api.logs.Severity;

import java.awt.Desktop;
import java.awt.FileDialog;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.eclipse.jetty.util.ajax.JSON;

/**
 * This class provides helper access to a JasperSoft repository
 */
public class ReportFetcherV1 {

    /**
     * Log4j carries the informational messages, while caught exceptions go to java.util.logging
     * under the same class name.
     */
    private final static Logger LOGGER = Logger.getLogger(ReportFetcherV1.class);

    private final static String REPORT_SERVER_HOST="reports.example";
    private final static String SESSION_AUTH_PATH="/jasperserver/GetEncryptionKey";
    private final static String REPORT_ROOT_PATH="/jasperserver/rest_v2/reports";

    /**
     * Property names are prefixed with the class name, e.g.
     * "com.misara.io.jasper.ReportFetcherV1:REPORT_USER".
     */
    public final static String REPORT_USER_KEY = ReportFetcherV1.class.getCanonicalName() + ":REPORT_USER";
    public final static String REPORT_PASSWD_KEY = ReportFetcherV1.class.getCanonicalName() + ":REPORT_PASSWD";

    /**
     * Keys of the options map: PATH and NAME form the report URL, FORMAT adds an extension, QUERY
     * is appended raw after "?", and SAVE_FILE_NAME is the base of the suggested file name.
     */
    public static enum OPTIONS {
        PATH, NAME, FORMAT, QUERY, SAVE_FILE_NAME
    };

    private String getReportSession()
    {
        LOGGER.info("getReportSession() starting");

        String jsessionid="N/A";
        String username =  System.getProperty(REPORT_USER_KEY);
        String password =  System.getProperty(REPORT_PASSWD_KEY);

        // Both requests target the same host on port 443, so the AuthScope below matches only that
        // host and port.
        HttpHost target = new HttpHost(REPORT_SERVER_HOST, 443, "https");
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(
                new AuthScope(target.getHostName(), target.getPort()),
                new UsernamePasswordCredentials(username, password));
        // useSystemProperties lets JVM properties such as proxy and TLS settings apply to this
        // client.
        CloseableHttpClient httpclient = HttpClients.custom()
                .setDefaultCredentialsProvider(credsProvider)
                .useSystemProperties()
                .build();

        // Create AuthCache instance
        AuthCache authCache = new BasicAuthCache();
        // Generate BASIC scheme object and add it to the local auth cache
        BasicScheme basicAuth = new BasicScheme();
        // Putting a BasicScheme in the AuthCache sends the credentials on the first request
        // instead of waiting for a 401 challenge.
        authCache.put(target, basicAuth);

        // Add AuthCache to the execution context
        HttpClientContext localContext = HttpClientContext.create();
        localContext.setAuthCache(authCache);
        
        try {
            HttpHead httphead = new HttpHead(SESSION_AUTH_PATH);
            LOGGER.info("Executing request " + httphead.getRequestLine());
            // A HEAD request suffices, because only the Set-Cookie headers of the reply are used.
            CloseableHttpResponse response = httpclient.execute(target, httphead, localContext);
            try {
                
                Header[] cookies = response.getHeaders("Set-Cookie");
                // Every header containing JSESSIONID is parsed in turn, so if several match, the
                // last one wins.
                for(Header cookie : cookies)
                {
                    if(cookie.getValue().contains("JSESSIONID")) {
                        jsessionid = extractSessionValue(cookie.getValue());
                    }
                }
                // "N/A" is the value the id started with, so it still being there means no session
                // cookie arrived; the method logs this but still returns "N/A".
                if(jsessionid.equals("N/A")) {
                    LOGGER.error("Failed to authenticate!!");
                }                
                else {
                    LOGGER.info( "Report session established" );
                }
                // Consuming the entity before closing lets the connection be released cleanly.
                EntityUtils.consume(response.getEntity());
            } finally {
                response.close();
            }
        } catch (IOException ex) {
            // A failed request is only logged, so the caller receives "N/A" rather than an
            // exception.
            java.util.logging.Logger.getLogger(ReportFetcherV1.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                httpclient.close();
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(ReportFetcherV1.class.getName()).log(Level.SEVERE, null, ex);
            }
        }  
        
        return jsessionid;
    }

    /**
     * Fetches a report as raw bytes. pm may be null; when given, it is moved to step 2 of the 0 to
     * 5 range once the session is obtained. A failed request or an error status throws
     * UncheckedIOException.
     */
    public byte[] queryReport(
            ProgressMonitor pm,
            Map<OPTIONS,String> opts
    )
    {            
        String jsessionid = getReportSession();

        if(pm!=null) {
                pm.setProgress(2);
        }

        byte[] result = null;

        HttpHost target = new HttpHost(REPORT_SERVER_HOST, 443, "https");            
        // For example, PATH "/reports/ClientA/reports/Chiller_Report" and NAME "Sales" with FORMAT
        // "pdf" give
        // "/jasperserver/rest_v2/reports/reports/ClientA/reports/Chiller_Report/Sales.pdf"; a
        // missing PATH or NAME is joined in as the text "null".
        String report_url = REPORT_ROOT_PATH + opts.get(OPTIONS.PATH) + "/" + opts.get(OPTIONS.NAME);
        if(opts.get(OPTIONS.FORMAT)!=null) {
            report_url += "." + opts.get(OPTIONS.FORMAT);
        }

        // The query string is appended as given, so the caller must supply it already URL-encoded.
        if(opts.get(OPTIONS.QUERY)!=null) {            
            report_url += "?" + opts.get(OPTIONS.QUERY);
        }
        
        LOGGER.info(report_url);

        // The map is sent as one structured log event, with the URL under "m" and, on failure, the
        // body under "err".
        Map log = ScalyrLogDelegator.common(null);
        log.put("a", "java.reports");
        log.put("m", report_url);

        // Make the report query
        HttpGet httpget = new HttpGet(report_url);
        // The second client shares no cookie store with the session client, so the session id is
        // passed by hand, scoped to /jasperserver.
        httpget.setHeader("Cookie", "$Version=0; JSESSIONID=" + jsessionid +"; $Path=/jasperserver");
        httpget.setHeader("Accept", "application/json");
        httpget.setHeader("Accept-Encoding", "gzip,deflate");

        // A fresh client is built for each report and closed by try-with-resources, even when the
        // status check throws.
        try (CloseableHttpClient httpclient = HttpClients.custom().useSystemProperties().build()) {
            CloseableHttpResponse response = httpclient.execute(target, httpget);
            try {
                                    
                // The body is read before the status is checked, so it can be logged; an error
                // status then throws.
                result = EntityUtils.toByteArray(response.getEntity());

                // Only 200 counts as success; every other code, 500 included, logs the body and
                // throws.
                switch(response.getStatusLine().getStatusCode()) {                            
                    case 200:
                        ScalyrLogDelegator.logNow(Severity.info, log);
                        break;

                    case 500:
                    default:

                        // Report the error
                        log.put("err", result);
                        ScalyrLogDelegator.logNow(Severity.info, log);
                        throw new IOException("report server answered " + response.getStatusLine());
                }
            } finally {
                response.close();
            }

        } catch (IOException err) {
            java.util.logging.Logger.getLogger(ReportFetcherV1.class.getName()).log(Level.SEVERE, null, err);
            // Both transport errors and error statuses leave as UncheckedIOException, so callers
            // never get a null result.
            throw new UncheckedIOException(err);
        }
        
        return result;
    }

    public Map queryInputControls(
        Map<OPTIONS,String> opts
    ) {
        // Jetty's JSON.parse gives a Map for a JSON object, so a reply whose top level is not an
        // object fails this cast.
        return (Map)JSON.parse( queryInputControlsJSON(opts) );
    }

    public String queryInputControlsJSON(
        Map<OPTIONS,String> opts
    ) {
        byte[] data = queryReport(null, opts);
        // Decoding uses the platform default charset.
        return new String(data);
    }

    public void saveReport(Map<OPTIONS,String> opts)
    {
        ProgressMonitor pm;
        // The monitor runs from 0 to 5 and pops up after about 10 ms; the steps set here and in
        // the task are 0, 1, 2 and 4.
        pm = new ProgressMonitor(
                null,
                "Generating the report",
                opts.get(OPTIONS.NAME),
                0,
                5);
        pm.setMillisToDecideToPopup(10);
        pm.setMillisToPopup(10);
        pm.setProgress(0);

        SaveTask t = new SaveTask(pm, opts);
        // execute returns at once, so saveReport finishes before the report is fetched or written.
        t.execute();
    }
                
    /**
     * Fetches on a worker thread, then asks for a destination, writes the bytes and offers to open
     * the file; the monitor is closed in done whatever the outcome.
     */
    private class SaveTask extends SwingWorker<Void,Void> {
        
        ProgressMonitor _pm = null;
        Map<OPTIONS,String> _opts = null;
        
        public SaveTask(ProgressMonitor pm, Map<OPTIONS,String> opts)
        {
            super();
            _pm = pm;
            _opts = opts;
        }

        @Override
        public Void doInBackground()
        {            
            // queryReport moves the monitor to 2 after login; this call then sets 4 once the body
            // is in memory.
            _pm.setProgress(1);
            byte[] data = queryReport(_pm, _opts);
            
            _pm.setProgress(4);

            // Write the report to a file
            File destination = GeneralFileIO.awt_ChooseFile(
                    null,
                    new ArrayList(),
                    _opts.get(OPTIONS.SAVE_FILE_NAME) + "." + _opts.get(OPTIONS.FORMAT),
                    "Save",
                    FileDialog.SAVE
            );
            // A null destination skips writing and the prompt entirely.
            if(destination!=null){
                try {
                    GeneralFileIO.writeStreamToFile(
                            destination,
                            new ByteArrayInputStream(data)
                    );                    

                    // Notify the user that they can view the report
                    String msg = String.format(
                            "Report saved to \n%s\n\nView now ?",
                            destination.getCanonicalPath()
                    );                                    

                    int option = JOptionPane.showConfirmDialog(
                            null,
                            msg,
                            _opts.get(OPTIONS.SAVE_FILE_NAME),
                            JOptionPane.YES_NO_OPTION
                    );                        
                    if(option == JOptionPane.YES_OPTION) {
                        // Opens the saved file with the desktop's default application for its
                        // type.
                        Desktop.getDesktop().open(destination);
                    }

                } catch (Exception ex) {
                    // Errors while writing, prompting or opening are only logged; nothing reaches
                    // the caller.
                    java.util.logging.Logger.getLogger(ReportFetcherV1.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            
            return null;
        }

        @Override
        public void done() {
            // SwingWorker calls done even when doInBackground throws, so the monitor is always
            // closed.
            _pm.close();
        }
           
    }    

    private String extractSessionValue(String cookie)
    {
        LOGGER.info("Extracting session value from Set-Cookie header");
        // For "JSESSIONID=ABC123; Path=/jasperserver; Secure" the text after the first "=" is
        // "ABC123; Path=/jasperserver; Secure", and the part before the first ";" gives "ABC123".
        return cookie.split("=", 2)[1].split(";")[0];
    }
    
    static File gLastGoodPath  = null;    
    public static void main(String args[])
    {
        // Sets up console logging for log4j and fills in the two credential properties that
        // getReportSession reads.
        BasicConfigurator.configure();
        System.setProperty(ReportFetcherV1.REPORT_USER_KEY, "<REPORT_USER>");
        System.setProperty(ReportFetcherV1.REPORT_PASSWD_KEY, "<REPORT_PASSWORD>");
        LOGGER.setLevel(org.apache.log4j.Level.ALL);

        LOGGER.info("Starting jsapersoft testing ...");
        ReportFetcherV1 fetcher = new ReportFetcherV1();

        // See if we can get a map back
        Map<OPTIONS, String> opts = new HashMap();
        opts.put(OPTIONS.PATH, "/reports/ClientA/reports/Chiller_Report");
        opts.put(OPTIONS.NAME, "inputControls/values/");

        try {

            // JSonize the response and extract the option values
            Map inputControlValues = fetcher.queryInputControls(opts);

            // Extract some values
            System.err.println("map=" + inputControlValues);

            // The parsed reply is expected to hold an "inputControlState" array whose first entry
            // has an "id" and an "options" array of maps with a "value" key; any other shape
            // throws and is logged below.
            Object[] controls = (Object[]) inputControlValues.get("inputControlState");                    
            Map firstControl = (Map) controls[0];
            System.err.println("control name = " +firstControl.get("id"));

            // Now get the options
            Object[] options = (Object[]) firstControl.get("options");
            List optionValues = new ArrayList();

            for( Object o : options ) {

                // Convert the generic object into a map
                Map m = (Map) o;

                optionValues.add( m.get("value") );
            }
            
            System.err.println("Option Values=" + optionValues);

        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(ReportFetcherV1.class.getName()).log(Level.SEVERE, null, ex);
        }        

        // Wait for the threads to die
        try {
            // Waits 4 seconds before main returns.
            Thread.sleep(4000);
        } catch (InterruptedException ex) {
            java.util.logging.Logger.getLogger(ReportFetcherV1.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
