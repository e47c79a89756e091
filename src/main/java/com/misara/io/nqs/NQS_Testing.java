/*
 * Loads an application configuration from a classpath resource, then opens an NQSClient on the
 * default host and service and runs one named SELECT ten times, printing column types and the
 * first row.
 */
package com.misara.io.nqs;

import com.misara.config.ConfigurationReader;
import com.misara.io.nqs.thrift.ResultSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.TException;

/**
 * Test for NQS, as well as the NQSClient itself!
 */
public class NQS_Testing {

    /**
     * run test
     * @param args none needed
     */
    public static void main(String[] args) {
        
        //setup ConfigurationReader with main application config file
        try {
            ClassLoader classLoader = NQS_Testing.class.getClassLoader();
            File file = new File(classLoader.getResource("test/nqs/appconfig.json").getFile());
            // The configuration is processed before the client is built; a missing file is only
            // logged and the run continues.
            ConfigurationReader.processConfigurationFile(new FileReader(file));
        } catch (FileNotFoundException ex) {
            Logger.getLogger(NQS_Testing.class.getName()).log(Level.SEVERE, null, ex);
        } 
        NQSClient c = new NQSClient();
        for (int i=0; i<10; i++) { //run some repititve tests
            try {
                Map<String, String> subs = new HashMap<>();
                subs.put("NAME", "Site.Steam.i.Total_BLRS_pph");
                // Each pass binds NAME for the GETTAG query.
                ResultSet r = c.runSelect("GETTAG", subs);
                System.out.println("column types = " + r.getColumn_types());
                // Index 0 is the first row; an empty result throws here, outside the TException
                // handler.
                System.out.println("row 1 = " + r.getRows().get(0));
          } catch (TException ex) {
                // Logged as a warning so later passes still run.
                Logger.getLogger(NQS_Testing.class.getName()).log(Level.WARNING, null, ex);
            }
        }
    }
}
