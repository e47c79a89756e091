package com.misara.io.datafeed.cometd;

import biz.misara.io.opc.OPCTag50;

import com.misara.config.GlobalConfig;
import com.misara.oauth.AuthenticationGateway;
import com.misara.oauth.Credentials;
import com.misara.tools.WhatsMy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The CometDClient class is an HMI-to-TagEventGateway connection class.<br>
 * A chain of connection callbacks are initiated upon the call to startLink. <br>
 * <code> startLink() ==> initializeConnection() -->registerDataClient()-
 * -->subscribeToChannel()...</code><br>
 * Note: the connection steps are run in dedicated threads, so the thread
 * calling startLink is not blocked.<br>
 */
public class CometDClient {

    /** Adjust logger level to log more/less messages. */
    private static final Logger logger = Logger.getLogger(CometDClient.class.getName());

    private static String cometd_endpoint = "http://localhost:8080/TagEventGateway/gw";
    private static String appName = "AUTH-EXT:APP_NOT_SET";

    // registration goes to the named service, thereafter,
    // the channel subscriptions work by 
    // "root"/{source_id}
    private static final String subscription_root = "/tagevent/subscribe/";

    // Each CometDClient will have a unique id assigned automatically
    private final String clientId = UUID.randomUUID().toString();

    /* <<internal variables>> */
    private ClientSession client = null;
    /* list of TagSource_id's */
    private List<String> source_ids = null;
    /* data handlers called with the general message object */
    private final List<CometDEventHandler<Map<String, Object>>> dataHandlers
            = Collections.synchronizedList(new ArrayList<>());
    /* event lifecycle handlers */
    private final List<CometDEventHandler<Map<String, Object>>> eventHandlers
            = Collections.synchronizedList(new ArrayList<>());
    public static final String messageLogging = "CometDClient.messages";
    private volatile boolean isConnected = false;

    /**
     * Use to override the packaged configuration dynamically with data from an
     * app_config payload of key/value pairs.<br>
     * Only the "endpoint" key is applied.
     *
     * @param payload
     */
    public static void processPayload(Map<String, String> payload) {
        // Only the "endpoint" key is acted on. An invalid URL is logged and the previous endpoint
        // is kept.
        payload.entrySet().forEach(entry -> {
            String key = entry.getKey();
            String value = entry.getValue();
            // override endpoint as necessary
            if (key.equals("endpoint")) {
                try {
                    logger.info(String.format("app_config: Endpoint [%s]", value));
                    setEndPoint(value);
                } catch (MalformedURLException ex) {
                    logger.severe(String.format("app_config: MalformedURL Endpoint [%s]: %s", value, ex.getMessage()));
                }
            }
        });
    }

    // helper
    public static void setEndPoint(String url) throws MalformedURLException {
        // wrap the constructor with new URL(arg) to validate the format
        new URL(url);
        // Reached only when the URL parsed, so a bad value never replaces the current endpoint.
        cometd_endpoint = url;
    }

    public CometDClient() {
        try {
            // If any step in this block throws, the exception is logged and rethrown, so no
            // instance is left without a client.
            HttpClient httpClient = new HttpClient(new SslContextFactory());
            // derive the proxy information from the System Properties
            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPortStr = System.getProperty("http.proxyPort");

            if (proxyHost != null && proxyPortStr != null) {
                System.out.println("Cometd using system proxy: " + proxyHost + ":" + proxyPortStr);
                // A non-numeric http.proxyPort throws NumberFormatException here, which lands in
                // the outer catch.
                int proxyPort = Integer.parseInt(proxyPortStr);
                ProxyConfiguration proxyConfig = httpClient.getProxyConfiguration();
                HttpProxy proxy = new HttpProxy(proxyHost, proxyPort);
                // Excluded so that the default localhost:8080 endpoint is reached directly even
                // when a system proxy is set.
                proxy.getExcludedAddresses().add("localhost:8080");
                proxyConfig.getProxies().add(proxy);
            }

            // Idle connections are closed after 10 s, and a connection attempt gives up after 3 s.
            httpClient.setIdleTimeout(10000); // 10 sec
            httpClient.setConnectTimeout(3000);
            httpClient.start();

            Map<String, Object> options = new HashMap<>();
            ClientTransport transport = new LongPollingTransport(options, httpClient);

            // set and validate debug messaging options
            boolean logMessages = System.getProperties()
                    .getProperty(messageLogging, "none")
                    .equals("debug");

            // for visibility
            System.getProperties().forEach((t, u) -> {
                // Prints every system property whose name contains "CometDClient.messages",
                // together with the resulting flag.
                if (t.toString().contains(messageLogging)) {
                    System.out.println(String.format("\n%s = '%s' ... showMessages=%s\n", t, u, logMessages));
                }
            });

            // enable verbose logging
            if (logMessages) {
                // The logger is static, so raising it to FINEST affects every CometDClient in the
                // JVM.
                logger.setLevel(Level.FINEST);
            }

            // The endpoint is read once, here, so setEndPoint or an app_config override only
            // affects clients constructed afterwards.
            client = new BayeuxClient(cometd_endpoint, transport);

        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Sets the logger level. The constructor sets
     * {@code java.util.logging.Level.FINEST} when message logging is set to debug.
     *
     * @param level
     */
    public void setLogLevel(Level level) {
        // This changes the shared static logger, not just this instance.
        logger.setLevel(level);
    }

    /**
     * The payload has the shape {client_id, client_info: {name, machine_name, ip_address}}.
     * client_id is this instance's fixed UUID, so retries register under the same id.
     */
    private Map getRegistrationPayload() {
        Map client_registration = new HashMap();
        Map client_info = new HashMap();
        // get the UUID and Name for the Client
        client_registration.put("client_id", clientId);
        client_registration.put("client_info", client_info);

        client_info.put("name", "Java-HMI");
        client_info.put("machine_name", WhatsMy.hostName());
        client_info.put("ip_address", WhatsMy.localIPAddress());

        return client_registration;
    }

    /**
     * Start the link to the Tag Service.<br>
     * @param source_ids - list of {@code TagSource} Identifiers
     */
    public void startLink(List<String> source_ids) {
        // save the ids for later
        this.source_ids = source_ids;

        // Retries every 5 s until initializeConnection returns without throwing. Returning only
        // means the handshake was sent, and its outcome arrives later in the /meta/handshake
        // listener.
        Thread t = new Thread(() -> {
            boolean initialized = false;
            while (!initialized) {
                try {
                    // kick start the process by initiating the handshake
                    initializeConnection();
                    initialized = true;
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    notifyListeners(CometDEventHandler.EVENT_TYPE.SERVICE_ERROR, "Initiazation Error");
                    sleep(5000);
                }
            }
        });

        t.start();
    }

    private void initializeConnection() throws Exception {
        // Listeners are attached before handshake() so the first connect, disconnect and handshake
        // replies are not missed.
        client.getChannel("/meta/connect").addListener((ClientSessionChannel.MessageListener) (csc, msg) -> {
            if (msg.isSuccessful()) {
                isConnected = true;
                notifyListeners(CometDEventHandler.EVENT_TYPE.META_CONNECT_UP, null);
            } else {
                isConnected = false;
                notifyListeners(CometDEventHandler.EVENT_TYPE.META_CONNECT_DOWN, null);
            }
        });

        client.getChannel("/meta/disconnect").addListener(new ClientSessionChannel.MessageListener() {
            @Override
            public void onMessage(ClientSessionChannel csc, Message msg) {
                if (msg.isSuccessful()) {
                    // Only a successful disconnect reply clears the flag. A failed connect is
                    // handled by the /meta/connect listener.
                    isConnected = false;
                    notifyListeners(CometDEventHandler.EVENT_TYPE.META_CONNECT_DOWN, null);
                }
            }
        });

        // inject the Authentication with this link
        client.addExtension(new AuthenticationExtension(GlobalConfig.getAppName()));

        // this gives you a callback to wait until
        // you have a valid handshake
        client.getChannel("/meta/handshake").addListener((ClientSessionChannel.MessageListener) (channel, message) -> {
            if (message.isSuccessful()) {
                // isConnected becomes true here and on a successful connect, and the register and
                // subscribe threads return early while it is false.
                isConnected = true;
                logger.log(Level.INFO, "Handshake successful! msg={0}", message.toString());
                notifyListeners(CometDEventHandler.EVENT_TYPE.HANDSHAKE_OK,
                        String.format("[%s] %s", GlobalConfig.getAppName(), "Session Authenticated"));

                // move onto the next lifecycle state
                registerDataClient();
            } else {
                isConnected = false;
                String msg = "Handshake failed! msg=" + message.toString();
                logger.severe(msg);
                notifyListeners(CometDEventHandler.EVENT_TYPE.HANDSHAKE_BAD, message.toString());
            }

        });

        logger.info("Starting the handshake...");
        client.handshake();
    }

    /**
     * Let the server know we are here. See {@code TagEventGateway} for details. <br>
     * On successful registration, a set of subscriptions will be started that reference the 
     * source ids as root channels.
     */
    private void registerDataClient() {
        Thread t = new Thread(() -> {
            // If the link dropped before this thread ran, registration is skipped silently and
            // nothing reschedules it.
            if (!isConnected) {
                return;
            }

            // create the channel to the registration service
            ClientSessionChannel registrationChannel
                = client.getChannel("/service/tagevent/registerDataClient");

            // publish the message and use a arrow message listener to 
            // respond to the operation
            registrationChannel.publish(getRegistrationPayload(), (csc, msg) -> {
                if (msg.isSuccessful()) {
                    onRegisterGood();
                } else {
                    logger.log(Level.SEVERE, "registerDataClient failed! msg={0}", msg.toString());
                    notifyListeners(CometDEventHandler.EVENT_TYPE.SERVICE_ERROR,
                            "registerDataClient failed! msg=" + msg.toString());
                    onRegisterBad();
                }
            });
        });

        t.start();
    }

    private void onRegisterGood() {
        logger.severe("registerDataClient success!");
        notifyListeners(CometDEventHandler.EVENT_TYPE.SERVICE_OK, "registerDataClient OK");
        // subscribe to everything the client wanted
        this.source_ids.forEach(source -> {
            try {
                // For example, a source "abc" gives the channel "/tagevent/subscribe/abc".
                String channelName = subscription_root + source;
                subscribeToChannel(channelName);
            } catch (Exception e) {
                notifyListeners(CometDEventHandler.EVENT_TYPE.SUBSCRIBE_ERROR, e.getMessage());
                logger.severe(e.getMessage());
            }
        });
        // always subscribe to feedback
        subscribeToFeedback();
    }

    /**
     * Keeps retrying every 5 s for as long as registration fails, each attempt on a fresh thread.
     */
    private void onRegisterBad() {
        logger.severe("registerDataClient: will attempt again in 5 seconds");
        // attempt again in a short few seconds
        sleep(5000);
        registerDataClient();
    }

    // asynch subscribe
    private void subscribeToChannel(String channelName) {
        // Each subscription runs on its own thread and returns without subscribing if the link is
        // not up.
        Thread t = new Thread(() -> {
            if (!isConnected) {
                return;
            }

            logger.log(Level.INFO, "Subscribing to {0}", channelName);
            // subscribe to messages from server
            client.getChannel(channelName).subscribe(new EventDataMessageListener(),
                    new SubscriptionCallback(channelName));
        });

        t.start();
    }

    private void subscribeToFeedback() {
        Thread t = new Thread(() -> {
            if (!isConnected) {
                return;
            }

            String channelName = subscription_root + "feedback";
            logger.log(Level.INFO, "Subscribing to {0}", channelName);
            // subscribe to messages from server
            client.getChannel(channelName).subscribe(new EventDataMessageListener(),
                    new SubscriptionCallback(channelName));
        });

        t.start();
    }

    /**
     * Write the values specified to the appropriate {@code TagSource}. <br>
     * The writes are collated by source_id and each group is published as a
     * separate write request.<br>
     * 
     * @param writes 
     */
    public void writeTags(List<OPCTag50> writes) {
        logger.info("writeTags() <-- " + writes.toString());
        
        // Take the global write list and collate it by source Id.
        Map<String, List<OPCTag50>> writeGroups = new HashMap<>();
        
        // sort tags according to their source
        for(OPCTag50 tag : writes) {
            // Tags are grouped by source UUID, so tags from sources A, A and B produce two
            // publishes of 2 and 1 tags. Group order follows the HashMap and is not fixed, and an
            // empty list publishes nothing.
            List<OPCTag50> bucket = writeGroups.computeIfAbsent(tag.getSourceUUID(), s-> {
                    return new ArrayList<>();
                });
            
            bucket.add(tag);
        }
        
        writeGroups.forEach((uuid, opcTags)->{
            // Every group goes to the same service channel, so the payload from TagWriteBuilder
            // must carry the source distinction.
            ClientSessionChannel destinationChannel
                = client.getChannel("/service/tagevent/publishWrites");
            
            logger.info("writeTags(" + opcTags.size() + ") to " + destinationChannel.toString());
            
            // publish with a response listener call back
            destinationChannel.publish(TagWriteBuilder.makeWriteRequest(opcTags), 
                (csc, msg) -> {
                    if (msg.isSuccessful()) {
                        logger.info("writeTags [OK]  msg=" + msg.toString());
                        notifyListeners(CometDEventHandler.EVENT_TYPE.PUBLISH_OK,
                                "writeTags: [OK]  msg=" + msg.toString());
                    } else {
                        logger.log(Level.SEVERE, "writeTags [failed]  msg={0}", msg.toString());
                        notifyListeners(CometDEventHandler.EVENT_TYPE.PUBLISH_ERROR,
                                "writeTags: [failed]  msg=" + msg.toString());
                    }
                });
        });
    }

    // retries the subscription after 5 seconds on failure
    private class SubscriptionCallback implements ClientSessionChannel.MessageListener {

        private final String channelName;

        public SubscriptionCallback(String channelName) {
            this.channelName = channelName;
        }

        @Override
        public void onMessage(ClientSessionChannel channel, Message message) {
            if (message.isSuccessful()) {
                logger.info("Subscription to " + channelName + " is successful.");
                notifyListeners(CometDEventHandler.EVENT_TYPE.SUBSCRIBE_OK, channelName);
            } else {
                logger.severe("Subscription to " + channel.getId() + " failed! msg: " + message.toString());
                notifyListeners(CometDEventHandler.EVENT_TYPE.SUBSCRIBE_ERROR, message.toString());
                logger.log(Level.SEVERE, "subscribeToChannel: will attempt again in 5 seconds for {0}",
                        message.get("subscription"));
                // The wait happens on the thread delivering this reply, and then a new subscribe
                // thread is started for the same channel.
                sleep(5000);
                subscribeToChannel(channelName);
            }
        }
    }

    private class EventDataMessageListener implements ClientSessionChannel.MessageListener {

        @Override
        public void onMessage(ClientSessionChannel channel, Message message) {
            logger.fine(String.format("rcvd msg[%s]: %s", channel.getId(), message.toString()));

            // use system properties weakly ... any value other than debug turns it off.
            if (System.getProperties()
                    .getProperty(messageLogging, "none")
                    .equals("debug")) {
                System.out.println(String.format("rcvd msg[%s]: %s", channel.getId(), message.toString()));
            }

            // Lifecycle handlers get DATA_EVENT with only the channel id, and they get it before
            // the data handlers see the payload.
            notifyListeners(CometDEventHandler.EVENT_TYPE.DATA_EVENT, channel.getId());
            try {
                // The first handler that throws ends delivery of this message to the remaining
                // handlers.
                for (CometDEventHandler<Map<String, Object>> eventHandler : new ArrayList<>(dataHandlers)) {
                    eventHandler.onMessage(message.getDataAsMap());
                }
            } catch (Exception e) {
                logger.severe(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /* helper.. */
    private void sleep(long millis) {
        try {
            // An interrupt is logged and swallowed, so the caller carries on as if the full delay
            // had elapsed.
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Add the called eventHandler to the system-wide list.
     *
     * @param eventHandler
     */
    public void addCometDEventHandler(CometDEventHandler<Map<String, Object>> eventHandler) {
        eventHandlers.add(eventHandler);
    }

    /**
     * Remove the called listener from the notification list.
     *
     * @param eventHandler
     */
    public void removeCometDEventHandler(
            CometDEventHandler<Map<String, Object>> eventHandler) {
        eventHandlers.remove(eventHandler);
    }

    /**
     * Add the the called data handler to the system-wide list.
     *
     * @param eventHandler
     */
    public void addCometDRawDataHandler(CometDEventHandler<Map<String, Object>> eventHandler) {
        dataHandlers.add(eventHandler);
    }

    /**
     * Remove the the called data handler from the system-wide handlers list.
     *
     * @param eventHandler
     */
    public void removeCometDRawDataHandler(CometDEventHandler<Map<String, Object>> eventHandler) {
        dataHandlers.remove(eventHandler);
    }

    private void notifyListeners(CometDEventHandler.EVENT_TYPE type, Object payload) {
        try {
            // The first handler that throws stops notification of the rest for this event, and the
            // exception is only logged.
            for (CometDEventHandler<Map<String, Object>> eventHandler : new ArrayList<>(eventHandlers)) {
                eventHandler.onEvent(type, payload);
            }
        } catch (Exception e) {
            logger.severe(e.getMessage());
            e.printStackTrace();
        }

    }

    // test main
    public static void main(String[] args) {

        GlobalConfig.setAppName("hmi-pru");

        try {
            AuthenticationGateway.authenticateAsCurrent(new Credentials("demo.user@sample.example", "PASSWORD_PLACEHOLDER"));
        } catch (Exception ex) {
            Logger.getLogger(CometDClient.class.getName()).log(Level.SEVERE, null, ex);
        }

        List<String> source_ids = Arrays.asList("a86185f7-a512-4b61-b748-95b1350fda10");

        CometDClient client = new CometDClient();
        client.startLink(source_ids);

        // The connection work runs on other threads, so this loop keeps the process alive.
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Logger.getLogger(CometDClient.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
