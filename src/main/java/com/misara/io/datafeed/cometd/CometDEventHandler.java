package com.misara.io.datafeed.cometd;

/**
 * Use to monitor various events passing through the context of the {@code CometDClient}. <br>
 * In general, the {@code CometDEventHandler<T>} is implimented as an anonymous object.<br>
 * {@code client.addCometDEventHandler(new CometDEventHandler<Map<String, Object>> <br>
{ ... <br>
@Override <br>
public void onEvent(EVENT_type type, Object payload) {<br>
...<br>
}});<br>
<br>
}<br>
 */
public abstract class CometDEventHandler<T> {

    /**
     * Handles the events coming from communication with the service.
     *
     * @param type
     * @param payload
     */
    public abstract void onEvent(EVENT_TYPE type, Object payload);

    /**
     * Receives message.getDataAsMap() for each message on a subscribed channel, when registered
     * through addCometDRawDataHandler.
     */
    public abstract void onMessage(T message);

    public abstract void onError(Exception error);

    /**
     * Events that notify the state of the connection.<br>
     */
    public static enum EVENT_TYPE {
        /**
         * Payloads vary by type: connect events carry null, SUBSCRIBE_OK carries the channel name,
         * DATA_EVENT carries the channel id, and most others carry a message string.
         */
        META_CONNECT_UP, META_CONNECT_DOWN,
        HANDSHAKE_OK, HANDSHAKE_BAD,
        SERVICE_OK, SERVICE_ERROR,
        SUBSCRIBE_OK, SUBSCRIBE_ERROR,
        PUBLISH_OK, PUBLISH_ERROR,
        WRITE_OK, WRITE_ERROR,
        DATA_EVENT
    };

}
