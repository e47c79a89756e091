package biz.misara.io.opc;

import biz.misara.interfaces.Consumer;
import biz.misara.lang.MisaraException;

/**
 * What an HMI screen does with a live data feed: ask for lines by reg-exp or by path, replay
 * the current values, and write tags.
 */
public interface OPC_IO_Bridge {

    void setHostID(String id);

    void setConnectionName(String name);

    String getConnectionName();

    void addServerToListenTo(String serverName);

    void removeAllListeners();

    boolean isActive();

    void submitPermanentRegExRequest(Object requester, String regExSpec);

    void submitOneTimeRegExRequest(Object requester, String regExSpec);

    void submitPermanentHashKeyRequest(Object requester, String opcPath);

    void removePermanentHashKeyRequest(Object requester, String opcPath);

    void forceOPCDump();

    void startCommLoop() throws MisaraException;

    void stopCommLoop();

    boolean syncWriteTag(String fullPath, String value) throws MisaraException;

    boolean syncWriteTag(String server, String fullPath, String value) throws MisaraException;

    /**
     * The outcome reaches the listener as "# WRITE path: ACK" or "# WRITE path: NACK".
     */
    boolean asyncWriteTag(Consumer listener, String server, String fullPath, String value) throws MisaraException;

    void dispose();
}
