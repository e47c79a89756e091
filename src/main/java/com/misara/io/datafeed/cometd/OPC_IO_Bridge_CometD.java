/*
 * Adapts one CometDEventProducer, created in the constructor, to the OPC bridge and Startable
 * interfaces, and nearly every method forwards to that producer. Server names gathered by
 * addServerToListenTo reach the producer only in startObject, which then registers this object as
 * an event listener and starts production. Writes go straight to the producer. The asynchronous
 * write first registers the caller for a WRITE response spec and then performs the synchronous
 * write. Stopping removes all listeners before production is stopped.
 */
package com.misara.io.datafeed.cometd;

import biz.misara.defines.iEvent;
import biz.misara.interfaces.Consumer;
import biz.misara.interfaces.Startable;
import biz.misara.interfaces.iEventListener;
import biz.misara.io.opc.OPC_IO_Bridge;
import biz.misara.io.translators.CrossroadsBabelFish;
import biz.misara.lang.MisaraException;
import biz.misara.util.Debug;

import java.util.ArrayList;
import java.util.List;

public class OPC_IO_Bridge_CometD implements Startable, iEventListener, OPC_IO_Bridge {

    private CometDEventProducer myDataProducer;
    public CometDEventProducer getDataProducer() {
        return myDataProducer;
    }

    /**
     * Ordered list of server names with no duplicates, kept by addServerToListenTo and passed to
     * the producer in startObject.
     */
    private final List<String> gRegisteredServers = new ArrayList();
    private String connectionName = "N/A";
    private String gHostID = null;

    // CONSTRUCTOR
    public OPC_IO_Bridge_CometD() {
        myDataProducer = new CometDEventProducer();
    }

    public void setHostID(String id) {
        gHostID = id;
    }

    public void setConnectionName(String name) {
        connectionName = name;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void addServerToListenTo(String serverName) {
        // Removing before adding keeps each name once and moves a re-added name to the end: adding
        // A, B, A leaves [B, A].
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
     * The permanent form passes true as the third argument, while the one-time form below uses the
     * two-argument overload.
     */
    public void submitPermanentRegExRequest(Object requester, String regExSpec) {
        myDataProducer.requestProduct(requester, regExSpec, true);
    }

    public void submitOneTimeRegExRequest(Object requester, String regExSpec) {
        myDataProducer.requestProduct(requester, regExSpec);
    }

    public void submitPermanentHashKeyRequest(Object requester, String opcPath) {
        myDataProducer.requestSimpleHashProduct(requester, opcPath);
    }

    public void removePermanentHashKeyRequest(Object requester, String opcPath) {
        myDataProducer.removeSimpleHashProductRequest(requester, opcPath);
    }

    public void forceOPCDump() {
        // Any exception from the dump is logged and its stack trace printed here, so callers never
        // see the failure.
        try {
            myDataProducer.fire_OPCDump();
        } catch (Exception err) {
            Debug.errPrint(this, "OPC_IO_Bridge:forceOPCDump() failed! err=" + err.toString());
            err.printStackTrace();
        }
    }

    public void startCommLoop() throws MisaraException {
        myDataProducer.startProduction();
    }

    public void stopCommLoop() {
        myDataProducer.stopProduction();
    }

    public boolean syncWriteTag(String fullPath, String value) throws MisaraException {
        return getDataProducer().writeTag(fullPath, value);
    }

    public boolean syncWriteTag(String server, String fullPath, String value) throws MisaraException {
        // The server argument is not used, and the write goes through the two-argument form.
        return syncWriteTag(fullPath, value);
    }

    public boolean asyncWriteTag(Consumer listener, String server, String fullPath, String value) throws MisaraException {
        // The listener's response request is registered before the write is sent.
        getDataProducer().requestProduct(listener, CrossroadsBabelFish.makeResponseSpec("WRITE", fullPath));
        // Returns what the write returns: false when the path is unknown and nothing was sent.
        return syncWriteTag(server, fullPath, value);
    }

    public void dispose() {
        // Listeners are removed before production stops.
        removeAllListeners();
        stopCommLoop();
    }

    // Startable Interface
    public void startObject() throws MisaraException {
        // Order matters here: the producer gets the server list first, then this listener, and
        // only then starts producing.
        myDataProducer.initialize(gRegisteredServers);
        myDataProducer.register_iEventListener(this);
        myDataProducer.startProduction();
    }

    public void stopObject() throws MisaraException {
        dispose();
    }

    @Override
    public boolean accept_iEvent(iEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
