/*
 * Command-line check of a CometD tag-event feed. It opens a long-polling Bayeux session to a fixed
 * endpoint, and once the handshake reply reports success it subscribes to one fixed channel. Each
 * message on that channel goes to ChannelDataListener, which prints it and hands its data map to
 * ChannelDataPayload; that constructor unpacks the per-tag fields and prints one line per tag.
 * ChannelSubscriptionListener reports subscription replies, and a failed handshake is printed to
 * standard error.
 */
package com.misara.io.datafeed.cometd;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * This class addresses the specifics for working with a tagevent delivery
 * system. Tests the cometd connection and support methods.
 */
public class ClientTesting {

    private static final String cometd_endpoint
            = "https://data.tagfeed.example/tagevents-ws";
    private static final String subscription_root = "/tagevent/subscribe/";

    /**
     * Does all its work in the constructor, printing as it parses; nothing from the payload is
     * kept.
     */
    private static class ChannelDataPayload {

        public ChannelDataPayload(Map<String, Object> rawData) {
            System.out.println("Raw: " + rawData.toString());
            //BEGIN WRAPPER DATA//
            long tstamp = (Long) rawData.get("tstamp");
            String source_id = (String) rawData.get("source_id");
            //END WRAPPER DATA//
            Map<String, Object> payload = (Map<String, Object>) rawData.get(
                    "data");
            long default_updated_at = (Long) payload.get("default_updated_at");
            long default_quality = (Long) payload.get("default_quality");
            long size = (Long) payload.get("size");
            Map<String, Long> updated_at = (Map<String, Long>) payload.get(
                    "updated_at");
            Map<String, Long> quality = (Map<String, Long>) payload.get(
                    "quality");
            // tag_id and tag_value are parallel arrays; values must have at least as many entries
            // as tags.
            Object[] tags = (Object[]) payload.get("tag_id");
            Object[] values = (Object[]) payload.get("tag_value");
            for (int i = 0; i < tags.length; i++) {
                Long tag_id = (Long) tags[i];
                String tag_value = (String) values[i];
                String tag_id_key = tag_id.toString();
                // Per-tag overrides are keyed by the tag id as a string; absent ones fall back to
                // the payload defaults. E.g. tag 42 with quality {"42": 192} and default_quality 0
                // prints quality 192, and with no "42" in updated_at it prints default_updated_at.
                Long tag_updated_at = updated_at.getOrDefault(tag_id_key,
                        default_updated_at);
                Long tag_quality = quality.getOrDefault(tag_id_key,
                        default_quality);
                printEntry(tag_id, tag_value, tag_quality, tag_updated_at);
            }
            System.out.println("");
        }

        private void printEntry(Long tag_id, String tag_value,
                Long quality, Long updated_at) {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("tag_id: " + tag_id);
            sb.append(", tag_value: " + tag_value);
            sb.append(", quality: " + quality);
            sb.append(", updated_at: " + updated_at);
            System.out.println(sb.toString());
        }
    }

    private static class ChannelDataListener implements
            ClientSessionChannel.MessageListener {

        @Override
        public void onMessage(ClientSessionChannel channel, Message message) {
            System.out.println("rcvd msg[" + channel.getId() + "]: "
                    + message.toString());
            // The payload object is built only for its printing side effect.
            new ChannelDataPayload(message.
                    getDataAsMap());
        }
    }

    private static class ChannelSubscriptionListener implements
            ClientSessionChannel.MessageListener {

        @Override
        public void onMessage(ClientSessionChannel channel, Message message) {
            // Receives the server's reply to the subscribe request, not channel data.
            if (message.isSuccessful()) {
                System.out.println("Subscription to " + channel.getId()
                        + " is successful.");
            } else {
                System.err.println("Subscription to " + channel.getId()
                        + " failed! msg: " + message.toString());
            }
        }
    }

    public static void main(String[] args) {
        try {
            // The Jetty HttpClient must be started before the transport uses it; the
            // SslContextFactory lets it reach the https endpoint.
            HttpClient httpClient = new HttpClient(new SslContextFactory());
            httpClient.start();
            Map<String, Object> options = new HashMap<>();
            ClientTransport transport = new LongPollingTransport(options,
                    httpClient);
            ClientSession client = new BayeuxClient(cometd_endpoint,
                    transport);
            // The listener is registered before handshake() so the handshake reply is caught.
            // Subscribing happens only inside it, after a successful handshake, so no subscribe
            // request is sent on a failed session.
            client.getChannel("/meta/handshake").addListener(
                    new ClientSessionChannel.MessageListener() {
                        @Override
                        public void onMessage(ClientSessionChannel channel,
                                Message message) {
                            if (message.isSuccessful()) {
                                String channelName
                                = subscription_root + "37b38b93-1fa4-4543-ab03"
                                + "-365771bb40fe";
                                // ChannelDataListener receives each data message on the channel;
                                // ChannelSubscriptionListener receives the reply to this subscribe
                                // request.
                                client.getChannel(channelName).subscribe(
                                        new ChannelDataListener(),
                                        new ChannelSubscriptionListener());
                            } else {
                                System.err.println(
                                        "Handshake failed! msg="
                                        + message.toString());
                            }
                        }
                    }
            );
            System.out.println("Starting the handshake...");
            // handshake() starts the exchange without waiting for it, and its outcome arrives in
            // the listener registered above.
            client.handshake();
        } catch (Exception ex) {
            // Startup failures, such as the HttpClient failing to start, are logged instead of
            // rethrown.
            Logger.getLogger(ClientTesting.class.getName()).log(Level.SEVERE,
                    null, ex);
        }
    }
}
