/*
 * Hand-run driver for HMIClient. It loads configuration from a fixed relative JSON path and opens
 * a client with the default host and service. It then registers a client id, prints the tag
 * servers and the tag database, and polls for tag updates twenty times, printing each result and
 * its round-trip time in milliseconds.
 */
package com.misara.io.datafeed.thrift;

import com.misara.config.ConfigurationReader;
import com.misara.io.datafeed.thrift.stubs.HMIClientID;
import com.misara.io.datafeed.thrift.stubs.HMITagDBItems;
import com.misara.io.datafeed.thrift.stubs.HMITagServers;
import com.misara.io.datafeed.thrift.stubs.HMITagUpdates;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.TException;

public class Client_Testing {
    public static void main(String[] args) {
        
        try {
        ConfigurationReader.processConfigurationFile(new FileReader(new File("./src/com/misara/io/hmi/appconfig.json")));
        } catch(FileNotFoundException ex) {
            // A missing configuration file is only logged, and the run goes on without it.
            Logger.getLogger(Client_Testing.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Outside the try below, so an IllegalStateException from a failed transport open ends
        // main.
        HMIClient c = new HMIClient();
        
        try {
            HMIClientID client_id = new HMIClientID();
            client_id.instance_id = "test_instance";
            client_id.ip = "localhost";
        
            c.registerHMIClient(client_id);
            HMITagServers ts = c.getAllTagServers(client_id);
        
            System.out.println("tag_servers = " + ts);
        
            HMITagDBItems tdb = c.getTagDatabase(client_id, ts);
        
            System.out.println("tag_db = " + tdb);
        
            // Twenty rounds with a 2000 ms sleep after each take at least 40 seconds, plus the
            // call times.
            for(int i=0; i<20; i++) {
            
                long start_time = System.currentTimeMillis();
                HMITagUpdates tu = c.getTagUpdates(client_id, ts);
                long end_time = System.currentTimeMillis();
                System.out.println("tag_updates = " + tu);
                System.out.println("time elapsed = " + (end_time - start_time));
                Thread.sleep(2000);
            }
        } catch(TException ex) {
            Logger.getLogger(Client_Testing.class.getName()).log(Level.WARNING, null, ex);
        } catch(InterruptedException ex) {
            Logger.getLogger(Client_Testing.class.getName()).log(Level.SEVERE, null, ex);
        } 
        
    
    }
}
