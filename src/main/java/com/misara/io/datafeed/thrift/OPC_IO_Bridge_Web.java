/*
 * Adapts the OPC bridge interface to a web-service tag feed. Server specs and a connection name
 * are collected first. On startObject they become a client id and server list, which are handed to
 * a WebServiceEventProducer; this object then registers itself as an event listener and starts
 * production. Regex and hash-key requests, authentication, dumps and tag writes are passed on to
 * that producer. Writes run either on the caller's thread or on a separate thread that sends an
 * ACK or NACK string to a consumer. Server specs, the host id and the connection name must be set
 * before startObject, which is the only place they are read.
 */
package com.misara.io.datafeed.thrift;

import biz.misara.defines.iEvent;
import biz.misara.interfaces.Consumer;
import biz.misara.interfaces.Startable;
import biz.misara.interfaces.iEventListener;
import biz.misara.io.opc.OPC_IO_Bridge;
import biz.misara.lang.MisaraException;
import biz.misara.util.Debug;
import biz.misara.util.ThreadUtils;

import com.misara.io.datafeed.thrift.stubs.ConnectionID;
import com.misara.io.datafeed.thrift.stubs.ErrorCode;
import com.misara.io.datafeed.thrift.stubs.GeneralException;
import com.misara.io.datafeed.thrift.stubs.HMIClientID;
import com.misara.io.datafeed.thrift.stubs.HMITagServers;
import com.misara.io.datafeed.thrift.stubs.UserLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.thrift.TException;

public class OPC_IO_Bridge_Web  implements Startable, iEventListener, OPC_IO_Bridge {

    /**
     * Created in the constructor and used by every delegating method; in this class, initialize is
     * called on it only in startObject.
     */
    private WebServiceEventProducer myDataProducer;
    private final List<String> gRegisteredServers = new ArrayList<>();
    private String gConnectionName = "N/A";
	/**
	 * Passed to the producer as the service host; stays null if setHostID is not called before
	 * startObject.
	 */
	private String gHostID = null;

    public OPC_IO_Bridge_Web() {
        myDataProducer = new WebServiceEventProducer();
    }

	public void setHostID(String id) {
	    gHostID = id;
	}

    public void setConnectionName(final String aName) {
        gConnectionName = aName;
    }

    public String getConnectionName() {
        return gConnectionName;
    }

    /**
     * Removing before adding keeps each spec once and moves a repeated one to the end. Each entry
     * must have the form "client;site;server", because startObject splits it on semicolons.
     */
    public void addServerToListenTo(String serverName) {
        gRegisteredServers.remove(serverName);
        gRegisteredServers.add(serverName);
    }

    public void removeAllListeners() {
        myDataProducer.removeAllListeners();
    }

    public boolean isActive() {
        return myDataProducer.isActive();
    }

    /**
     * A persistent request stays after it matches. The one-time variant below is dropped by the
     * producer's distributor after its first matching line.
     */
    public void submitPermanentRegExRequest(Object requester, String regExSpec) {
        myDataProducer.requestProduct(requester, regExSpec, true);
    }

    public void submitOneTimeRegExRequest(Object requester, String regExSpec) {
        myDataProducer.requestProduct(requester, regExSpec);
    }

    /**
     * The requester is filed under the path plus " =". When lines are delivered, the producer
     * treats each requester as a Consumer.
     */
    public void submitPermanentHashKeyRequest(Object requester, String opcPath) {
        myDataProducer.requestSimpleHashProduct(requester, opcPath);
    }

    public void removePermanentHashKeyRequest(Object requester, String opcPath) {
        myDataProducer.removeSimpleHashProductRequest(requester, opcPath);
    }

    /**
     * The producer's fire_ShowStructure always throws UnsupportedOperationException, so this call
     * always ends in the catch, which logs it.
     */
    public void fire_SHOW_STRUCTURE_event() {
        try {
            myDataProducer.fire_ShowStructure();
        } catch (Exception err) {
            Debug.errPrint(this, "OPC_IO_Bridge:fire_SHOW_STRUCTURE_event failed! err=" + err.toString());
            err.printStackTrace();
        }
    }

    /**
     * Re-queues the latest cached update of every known tag, so consumers receive a full snapshot
     * on the distributor's next pass.
     */
    public void forceOPCDump() {
        try {
            myDataProducer.fire_OPCDump();
        } catch (Exception err) {
            Debug.errPrint(this, "OPC_IO_Bridge:forceOPCDump() failed! err=" + err.toString());
            err.printStackTrace();
        }
    }

    public UserLevel Authenticate(String user, String password) {
        return myDataProducer.authenticate(user, password);
    }

    public boolean DeAuthenticate() throws MisaraException {
        return myDataProducer.deauthenticate();
    }

    public void startCommLoop() throws MisaraException {
        myDataProducer.startProduction();
    }

    public void stopCommLoop() {
        myDataProducer.stopProduction();
    }

    /**
     * Returns the producer's result, which is false with a dialog for an unknown tag name. On a
     * service error the catch blocks log the error, show a modal error dialog and fall through to
     * return false. Dialogs appear from whichever thread calls this, including the asyncWriteTag
     * thread.
     */
    public boolean syncWriteTag(final String fullPath, final String value) throws MisaraException {
        try {
            return myDataProducer.writeTag(fullPath, value);
        } catch (GeneralException gerr) {
            if (gerr.getErrcode() == ErrorCode.UNKNOWN_CREDENTIALS) {
                System.err.println("Unknown credentials while writing a tag! err=" + gerr.toString());
                JOptionPane.showMessageDialog(null, "Write failed: Unknown Credentials!", "Tag Write Message", JOptionPane.ERROR_MESSAGE);
            } else {
                System.err.println("Unknown error while writing a tag! err=" + gerr.toString());
                JOptionPane.showMessageDialog(null, "Write failed: Unexpected error:\n" + gerr.toString(), "Tag Write Message", JOptionPane.ERROR_MESSAGE);
            }
        } catch (TException terr) {
            System.err.println("Unexpected error while writing a tag! err=" + terr.toString());
            JOptionPane.showMessageDialog(null, "Write failed: unknown error occured!\n" + terr.toString(), "Tag Write Message", JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * The server argument is not used; the write goes by full path alone.
     */
    public boolean syncWriteTag(final String server, final String fullPath, final String value) throws MisaraException {
        return syncWriteTag(fullPath, value);
    }

    /**
     * Always returns true at once. The outcome reaches the listener later as "# WRITE <path>: ACK"
     * or ": NACK", e.g. "# WRITE Tank1.Level: NACK" for an unknown tag.
     */
    public boolean asyncWriteTag(final Consumer listener, final String server, final String fullPath, final String value) throws MisaraException {
        ThreadUtils.invokeLater("Async write", new java.lang.Runnable() {

            @Override
            public void run() {
                try {
                    boolean success = syncWriteTag(server, fullPath, value);
                    if (success) {
                        listener.acceptProduct("# WRITE " + fullPath + ": ACK");
                    } else {
                        listener.acceptProduct("# WRITE " + fullPath + ": NACK");
                    }
                } catch (MisaraException ex) {
                    Logger.getLogger(OPC_IO_Bridge_Web.class.getName()).log(Level.SEVERE, null, ex);
                    listener.acceptProduct("# WRITE " + fullPath + ": NACK");
                }
            }
        });
        return true;
    }

    /**
     * stopCommLoop also clears the producer's requests through its disconnect. The reader and
     * distributor threads end once they see the die flag.
     */
    public void dispose() {
        removeAllListeners();
        stopCommLoop();
    }

    public void startObject() throws MisaraException {
        // The id is the connection name, a colon and the current time in milliseconds, e.g.
        // "N/A:<millis>" when no name was set.
        HMIClientID client_id = new HMIClientID(getConnectionName() + ":" + System.currentTimeMillis(), "localhost");
        Logger.getLogger(OPC_IO_Bridge_Web.class.getName()).log(Level.INFO, "starting with id={0}", client_id.toString());
        HMITagServers ts = new HMITagServers();
        for (String aServer : gRegisteredServers) {
            // A spec with fewer than three semicolon-separated fields throws
            // ArrayIndexOutOfBoundsException here; "plantA;site1;opc1" becomes
            // ConnectionID(plantA, site1, opc1).
            String[] elems = aServer.split(";");
            String client = elems[0];
            String site = elems[1];
            String server = elems[2];
            ConnectionID cid = new ConnectionID(client, site, server);
            ts.addToServer_list(cid);
        }
        // initialize must come before startProduction, because the reader thread started there
        // uses the client, client id and server list that initialize sets.
        myDataProducer.initialize(gHostID, client_id, ts);
        myDataProducer.register_iEventListener(this);
        myDataProducer.startProduction();
    }

    public void stopObject() throws MisaraException {
        dispose();
    }

    @Override
    public boolean accept_iEvent(iEvent e) {
    	// Any event delivered to this listener throws UnsupportedOperationException back to the
    	// sender.
    	throw new UnsupportedOperationException("Not supported yet.");
    }
}
