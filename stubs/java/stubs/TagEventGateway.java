/*
 * Stand-in (not part of the product): the CometD tag event gateway, on the real CometD server.
 * /TagEventGateway/gw: handshake with a sign-in token in the "com.misara.tagevent" ext,
 * /service/tagevent/registerDataClient, per-source channels /tagevent/subscribe/{uuid} carrying
 * publish-full (on subscribe and every few seconds) and publish-delta (after a change), and
 * /service/tagevent/publishWrites answered by tag_write_feedback on /tagevent/subscribe/feedback.
 * /tagevents-ws: the plain feed, the tags of a source under "data" (on subscribe and every few
 * seconds). Values come from stubs/plant.json; writes change them.
 */
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.servlet.ServletException;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.CometDServlet;
import org.cometd.server.DefaultSecurityPolicy;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class TagEventGateway {

    private static final String SUBSCRIBE_ROOT = "/tagevent/subscribe/";
    private static final String FEEDBACK = SUBSCRIBE_ROOT + "feedback";
    private static final long REPEAT_SECONDS = 5;

    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "tag event repeats");
        thread.setDaemon(true);
        return thread;
    });

    public static void register(ContextHandlerCollection contexts, Plant plant) {
        contexts.addHandler(endpoint("/TagEventGateway", "/gw/*", bayeux -> gateway(bayeux, plant)));
        contexts.addHandler(endpoint("/tagevents-ws", "/*", bayeux -> plainFeed(bayeux, plant)));
    }

    /* one context per endpoint: the servlet keeps its BayeuxServer in a context attribute */
    private static ServletContextHandler endpoint(String contextPath, String servletPath, Consumer<BayeuxServer> setup) {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(contextPath);
        context.setAllowNullPathInfo(true);
        ServletHolder holder = new ServletHolder(new CometDServlet() {
            @Override
            public void init() throws ServletException {
                super.init();
                setup.accept(getBayeux());
            }
        });
        holder.setAsyncSupported(true);
        holder.setInitOrder(1);
        context.addServlet(holder, servletPath);
        return context;
    }

    private static void gateway(BayeuxServer bayeux, Plant plant) {
        bayeux.setSecurityPolicy(new Policy(plant, true));
        LocalSession gateway = bayeux.newLocalSession("gateway");
        gateway.handshake();
        feed(bayeux, gateway, plant, (source, tags) -> publish(plant, source, tags, "publish-full"));
        plant.addChangeListener((source, tag) -> send(bayeux, gateway, source,
                publish(plant, source, Collections.singletonList(tag), "publish-delta")));
        service(bayeux, "/service/tagevent/registerDataClient", (client, data) -> data.get("client_id") != null);
        service(bayeux, "/service/tagevent/publishWrites", (client, data) -> write(plant, gateway, client, data));
    }

    private static void plainFeed(BayeuxServer bayeux, Plant plant) {
        bayeux.setSecurityPolicy(new Policy(plant, false));
        LocalSession feed = bayeux.newLocalSession("feed");
        feed.handshake();
        feed(bayeux, feed, plant, (source, tags) -> {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("tstamp", System.currentTimeMillis() / 1000);
            message.put("source_id", source.get("path"));
            message.put("data", tagData(plant, tags));
            return message;
        });
    }

    /**
     * Sends the message made from all tags of a source to each new subscriber of its channel, and
     * to all its subscribers every few seconds.
     */
    private static void feed(BayeuxServer bayeux, LocalSession sender, Plant plant,
            BiFunction<Map<String, Object>, List<Map<String, Object>>, Map<String, Object>> full) {
        bayeux.addListener(new BayeuxServer.SubscriptionListener() {
            @Override
            public void subscribed(ServerSession session, ServerChannel channel, ServerMessage message) {
                Map<String, Object> source = sourceOf(plant, channel.getId());
                if (source != null) {
                    session.deliver(sender, channel.getId(), full.apply(source, plant.tags(source)));
                }
            }

            @Override
            public void unsubscribed(ServerSession session, ServerChannel channel, ServerMessage message) {
            }
        });
        timer.scheduleAtFixedRate(() -> plant.sources().forEach(source ->
                send(bayeux, sender, source, full.apply(source, plant.tags(source)))),
                REPEAT_SECONDS, REPEAT_SECONDS, TimeUnit.SECONDS);
    }

    /* to the subscribers of the source's channel, if it has any */
    private static void send(BayeuxServer bayeux, LocalSession sender, Map<String, Object> source, Map<String, Object> message) {
        ServerChannel channel = bayeux.getChannel(SUBSCRIBE_ROOT + source.get("uuid"));
        if (channel != null && !channel.getSubscribers().isEmpty()) {
            channel.publish(sender, message);
        }
    }

    /* a service channel whose handler's answer decides whether the publish succeeds */
    private static void service(BayeuxServer bayeux, String name, BiFunction<ServerSession, Map<String, Object>, Boolean> handler) {
        bayeux.createChannelIfAbsent(name).getReference().addListener(
                (ServerChannel.MessageListener) (client, channel, message) -> handler.apply(client, message.getDataAsMap()));
    }

    private static Map<String, Object> sourceOf(Plant plant, String channel) {
        return channel.startsWith(SUBSCRIBE_ROOT) ? plant.sourceByUuid(channel.substring(SUBSCRIBE_ROOT.length())) : null;
    }

    private static Map<String, Object> publish(Plant plant, Map<String, Object> source, List<Map<String, Object>> tags, String type) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", type);
        message.put("source_id", source.get("path"));
        message.put("source_uuid", source.get("uuid"));
        message.put("publish_payload", tagData(plant, tags));
        return message;
    }

    /* the tag ids and values with default time and quality (1 = good), per-tag maps left empty */
    private static Map<String, Object> tagData(Plant plant, List<Map<String, Object>> tags) {
        List<Long> ids = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Map<String, Object> tag : tags) {
            ids.add(((Number) tag.get("id")).longValue());
            values.add(plant.value(tag));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("default_updated_at", System.currentTimeMillis() / 1000);
        data.put("default_quality", 1L);
        data.put("size", (long) ids.size());
        data.put("updated_at", new LinkedHashMap<>());
        data.put("quality", new LinkedHashMap<>());
        data.put("tag_id", ids);
        data.put("tag_value", values);
        return data;
    }

    /**
     * Applies a tag_write request and delivers its feedback to the writer; false (a failed
     * publish) when the source or the write payload is missing.
     */
    @SuppressWarnings("unchecked")
    private static boolean write(Plant plant, LocalSession sender, ServerSession client, Map<String, Object> request) {
        Map<String, Object> source = plant.sourceByUuid(String.valueOf(request.get("source_uuid")));
        Map<String, Object> payload = (Map<String, Object>) request.get("tag_write_payload");
        if (source == null || payload == null) {
            return false;
        }
        List<Object> ids = list(payload.get("tag_id"));
        List<Object> values = list(payload.get("tag_value"));
        List<Long> tagIds = new ArrayList<>();
        List<String> tagValues = new ArrayList<>();
        List<Long> status = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            long id = ((Number) ids.get(i)).longValue();
            Map<String, Object> tag = plant.tag(source, id);
            String error = "";
            if (tag == null) {
                error = "no tag " + id + " in " + source.get("path");
            } else if (!Boolean.TRUE.equals(tag.get("writable"))) {
                error = "tag " + tag.get("alias") + " is read-only";
            } else {
                plant.setValue(source, tag, String.valueOf(values.get(i)));
            }
            tagIds.add(id);
            tagValues.add(String.valueOf(values.get(i)));
            status.add(error.isEmpty() ? 1L : 0L);
            errors.add(error);
        }
        Map<String, Object> feedback = new LinkedHashMap<>();
        feedback.put("tag_id", tagIds);
        feedback.put("tag_value", tagValues);
        feedback.put("status", status);
        feedback.put("error", errors);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", "tag_write_feedback");
        message.put("source_id", source.get("path"));
        message.put("source_uuid", source.get("uuid"));
        message.put("write_feedback_payload", feedback);
        client.deliver(sender, FEEDBACK, message);
        return true;
    }

    /* JSON arrays arrive as Object[] or as lists */
    @SuppressWarnings("unchecked")
    private static List<Object> list(Object array) {
        if (array instanceof Object[]) {
            return Arrays.asList((Object[]) array);
        }
        return array == null ? Collections.emptyList() : (List<Object>) array;
    }

    /**
     * Handshakes need a token the sign-in issued when signIn is set (the server's own sessions
     * pass); subscriptions only to the channels of known sources and to the feedback channel.
     */
    private static class Policy extends DefaultSecurityPolicy {

        private final Plant plant;
        private final boolean signIn;

        Policy(Plant plant, boolean signIn) {
            this.plant = plant;
            this.signIn = signIn;
        }

        @Override
        public boolean canHandshake(BayeuxServer server, ServerSession session, ServerMessage message) {
            if (!signIn || session.isLocalSession()) {
                return true;
            }
            Map<String, Object> ext = message.getExt();
            Object auth = ext == null ? null : ext.get("com.misara.tagevent");
            return auth instanceof Map && plant.validToken((String) ((Map<?, ?>) auth).get("bearerToken"));
        }

        @Override
        public boolean canSubscribe(BayeuxServer server, ServerSession session, ServerChannel channel, ServerMessage message) {
            return (signIn && channel.getId().equals(FEEDBACK) || sourceOf(plant, channel.getId()) != null)
                    && super.canSubscribe(server, session, channel, message);
        }
    }
}
