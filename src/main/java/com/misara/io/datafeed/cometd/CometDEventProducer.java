package com.misara.io.datafeed.cometd;

import biz.misara.defines.iEvent;
import biz.misara.interfaces.Consumer;
import biz.misara.interfaces.Producer;
import biz.misara.interfaces.iEventListener;
import biz.misara.io.opc.OPCTag50;
import biz.misara.io.translators.CrossroadsBabelFish;

import com.misara.io.api.tagdb.TagDBItem;
import com.misara.io.api.tagdb.TagDBLookup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Simple wrapper of {@link com.misara.io.datafeed.cometd.CometDClient} for distributing real-time data events to consumers
 */
public class CometDEventProducer implements Producer {

    /**
     * HashMap of RegExConsumers
     */
    private final Map gRegExConsumers = new HashMap();
    /**
     * Hash Key consumers
     */
    private final Map gHashKeyConsumers = new ConcurrentHashMap();
    /**
     * Incoming updates from LIVE dataFeed...should be old school strings,
     * not OPCTag50
     */
    private final List<String> distributionBucket = new ArrayList();

    /**
     * Interface to CometD
     */
    private final CometDClient cometdClient = new CometDClient();
    

    /**
     * cache for latest tag values
     */
    private final Map<String, OPCTag50> gTagUpdatesCache = new ConcurrentHashMap<String, OPCTag50>();

    private List<String> source_id_names;

    private volatile boolean ACTIVE = false;
    private volatile boolean DIE = false;

    private boolean SYSTEM_UP = false;
    private Thread distributorThread;

    public static boolean LOCAL_DEBUG = false;

    /**
     * iEventListener Support variables
     */
    private final Object s_iEventListenerLock = new Object();
    private final Map<iEventListener, String> g_iEventListeners = new HashMap<iEventListener, String>();

    /**
     * CometD Events payload handlers
     */
    private final List<CometDEventHandler<Map<String,Object>>> eventHandlers = Collections.synchronizedList( new ArrayList<CometDEventHandler<Map<String,Object>>>() );

    private static Logger logger = Logger.getLogger(CometDEventProducer.class.getName());

    public CometDEventProducer() {
    }
    
    public void initialize(List<String> server_names) {
        // startLink uses these names when production starts, so this must be called before
        // startProduction.
        this.source_id_names = server_names;
    }


    @Override
    public void removeRequest(final Object inRequester, final Object inRegEx) {
        synchronized (gRegExConsumers) {
            final Map consumerSpecs = (Map) gRegExConsumers.get(inRequester);
            if (consumerSpecs == null) {
                return;
            }
            System.err.println("Removing request for " + inRegEx + " out of " + consumerSpecs.size() + "number of requests");
            DecisionManager dManager;
            Iterator iterator = consumerSpecs.keySet().iterator();
            while (iterator.hasNext()) {
                dManager = (DecisionManager) iterator.next();
                // Only the first spec with exactly this regex text is removed.
                if (dManager.isEqual((String) inRegEx)) {
                    consumerSpecs.remove(dManager);
                    break;
                }
            }
            System.err.println("Request Removed. New number of requests for this object is "
                    + consumerSpecs.size());
        }
    }

    @Override
    public boolean requestProduct(final Object inRequester, final Object inRegEx, final boolean persistent) {
        return requestRegExProduct(inRequester, inRegEx, persistent);
    }

    @Override
    public boolean requestProduct(final Object inRequester, final Object inRegEx) {
        return requestRegExProduct(inRequester, inRegEx, false);
    }

    @Override
    public void stopProduction() {
        disconnect();
    }

    @Override
    public void startProduction() {
        ACTIVE = true;
        // Delegates start once, and again after disconnect. Other calls only set ACTIVE again.
        if (!SYSTEM_UP) {
            startAllDelegates();
            SYSTEM_UP = true;
        }
    }

    private void startAllDelegates() {
        // The raw data handler and the distributor thread are set up before startLink is called.
        // A start after disconnect only starts a new distributor thread, once the earlier one
        // has ended; the raw data handler and the link stay from the first start.
        final boolean restart = distributorThread != null;
        while (restart && distributorThread.isAlive()) {
            takeABreak(100);
        }
        DIE = false;
        if (!restart) {
            cometdClient.addCometDRawDataHandler( new CometDEventHandlerImpl() );
        }

        distributorThread = new Thread(new ProductDistributor());
        distributorThread.setName("Event Distributor");
        // As a daemon thread, the distributor does not keep the JVM running.
        distributorThread.setDaemon(true);
        distributorThread.setPriority(Thread.NORM_PRIORITY);
        distributorThread.start();

        if (restart) {
            return;
        }
        try {
            cometdClient.startLink(source_id_names);
        } catch (Exception ex) {
            // A failed link start is only logged. The distributor thread keeps running with
            // nothing to deliver.
            Logger.getLogger(CometDEventProducer.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Handles the incoming tag updates by queueing them, in the legacy
     * format, for distribution to the registered consumers
     *
     * @param updates
     */
    protected void distributeLegacyEvents(Collection<OPCTag50> updates) {
        synchronized (distributionBucket) {
            for (OPCTag50 opcTag : updates) {
                distributionBucket.add( convertToLegacy( opcTag ) );
            }
        }
    }

    protected void distributeLegacyEvents(List<String> lines) {
        synchronized (distributionBucket) {
            distributionBucket.addAll(lines);
        }
    }

    /**
     * Converts a OPCTag50 to a old event format (to maintain backward
     * compatibility)
     *
     * @param tag
     * @return
     */
    private String convertToLegacy(final OPCTag50 tag) {
        // Legacy line format is "path = value,type,quality". For example: "Plant.T1 =
        // 42,<type>,<quality string>".
        final StringBuilder sb = new StringBuilder(100);
        sb.append(tag.getOPCPath()).append(" = ").append(tag.getOPCValue());
        sb.append(",").append(tag.getOPCType());
        sb.append(",").append(tag.getOPCQualityString());
        return sb.toString();
    }

    /**
     * Redistributes all cached tag values
     */
    public void fire_OPCDump() {
        // Every cached value is queued again as a legacy line. The order follows the map and
        // is unspecified.
        distributeLegacyEvents( gTagUpdatesCache.values() );
    }

    /**
     * Attempts to write a tag directly to the Device server through the CometD server
     *
     * @param tagname
     * @param tagvalue
     * @return true if the write request was sent, false if the path was not found
     */
    public boolean writeTag(String tagname, String tagvalue) {
        logger.info("Performing user TagWrite action on: " + tagname + "=" + tagvalue);

        final OPCTag50 cachedTag = TagDBLookup.getInstance().lookupValue(tagname);

        if (cachedTag!=null) {
            // The value is set on a clone, so the cached tag keeps the last reported value until
            // write feedback arrives.
            OPCTag50 tag = cachedTag.clone();
            tag.setOPCValue(tagvalue);
            cometdClient.writeTags( Arrays.asList(tag) );
            return true;
        } else {
            // An unknown path is reported to the CometD event handlers and nothing is sent to the
            // server.
            notifyListeners(CometDEventHandler.EVENT_TYPE.WRITE_ERROR, "Path was not found: "+ tagname);
        }

        return false;
    }



    /**
     * Internal error reporter
     *
     * @param txt
     */
    private void printError(String txt) {
        System.err.println("[WebServiceEventProducer]: " + txt);
    }

    /**
     * Just a time sleeper
     *
     * @param howLong
     */
    private void takeABreak(long howLong) {
        try {
            Thread.sleep(howLong);
        } catch (Exception yawn) {
        }
    }

    /**
     * Stops the distributor and flushes all consumer lists
     */
    public void disconnect() {
        // This clears the consumer maps and stops the distributor loop. The iEventListeners and
        // the CometD handlers stay registered.
        ACTIVE = false;
        DIE = true;
        SYSTEM_UP = false;
        removeAllListeners();
    }

    /**
     * Flushes all listeners and consumer lists
     */
    public void removeAllListeners() {
        gHashKeyConsumers.clear();
        synchronized (gRegExConsumers) {
            gRegExConsumers.clear();
        }
    }

    /**
     * Adds the listener into the g_iEventListeners HashMap, with an empty value. But
     * only if it does not already exists.
     *
     * @param listener
     * @return
     */
    public boolean register_iEventListener(iEventListener listener) {
        synchronized (s_iEventListenerLock) {
            if (!g_iEventListeners.containsKey(listener)) {
                g_iEventListeners.put(listener, "");
            }
        }
        // Always returns true, also when the listener was already registered.
        return true;
    }

    /**
     * Removes the listener from the g_iEventListeners HashMap
     *
     * @param listener
     */
    public void remove_iEventListener(iEventListener listener) {
        synchronized (s_iEventListenerLock) {
            if (g_iEventListeners.containsKey(listener)) {
                g_iEventListeners.remove(listener);
            }
        }
    }

    /**
     * Sends the event to all registered listeners
     * @param event
     */
    private void send_iEvent(final iEvent event) {
        synchronized (s_iEventListenerLock) {
            final Set<iEventListener> keys = g_iEventListeners.keySet();
            final Iterator<iEventListener> it = keys.iterator();
            while (it.hasNext()) {
                final iEventListener eventListener = it.next();
                // Listeners run while the lock is held, so the set cannot change during delivery.
                eventListener.accept_iEvent(event);
            }
        }
    }

    public boolean isActive() {
        return ACTIVE;
    }

    /**
     * Request data by only allowing a one time request
     *
     * @param inRequester The interested client
     * @param regEx is a RegEx string that will be matched with the production
     */
    public boolean requestOneTimeRegExProduct(final Object inRequester, final Object regEx) {
        // Non-persistent, so the spec is dropped after its first matching line.
        return requestRegExProduct(inRequester, regEx, false);
    }

    /**
     * Request data by specifying the request by a RegExp
     *
     * @param inRequester The interested client
     * @param regEx is a RegEx string that will be matched with the production
     * @param permanent is the client interest in the request permanent
     * (multipleUse) or not
     */
    public boolean requestRegExProduct(final Object inRequester, final Object regEx, final boolean permanent) {
        Map consumerSpecs;
        synchronized (gRegExConsumers) {
            if (!gRegExConsumers.containsKey(inRequester)) {
                gRegExConsumers.put(inRequester, new HashMap());
            }
            consumerSpecs = (Map) gRegExConsumers.get(inRequester);
            final DecisionManager dm = new DecisionManager((String) regEx);
            final Iterator iterator;
            boolean unique;
            DecisionManager edm;
            // Duplicates are found by scanning with equals, which compares regex text. When the
            // text is already registered, the existing entry and its persistence flag are kept and
            // the new flag is ignored.
            if (consumerSpecs.size() > 0) {
                unique = true;

                iterator = consumerSpecs.keySet().iterator();
                while (iterator.hasNext()) {
                    edm = (DecisionManager) iterator.next();
                    if (edm.equals(dm)) {
                        unique = false;
                    }
                }
                if (unique) {
                    consumerSpecs.put(dm, permanent);
                }
            } else {
                consumerSpecs.put(dm, permanent);
            }
        }
        return true;
    }

    /**
     * Registers interest for updates of the given OPC path.
     *
     * @param inRequester
     * @param opcPath the path that is request to be registered.
     */
    public boolean requestSimpleHashProduct(final Object inRequester, final String opcPath) {
        // The key is the path followed by " =", the same prefix convertToLegacy writes before the
        // value. For example, "Plant.T1" becomes "Plant.T1 =". A registration only fires when
        // CrossroadsBabelFish.makeProductHashKey returns exactly this string for a line.
        final String real_hash_key = opcPath.concat(" =");
        List requesterBucket;

        if ((requesterBucket = (List) gHashKeyConsumers.get(real_hash_key)) == null) {
            requesterBucket = new CopyOnWriteArrayList();
            gHashKeyConsumers.put(real_hash_key, requesterBucket);
        }
        // The same requester can be added more than once. It then gets each line once per
        // registration.
        requesterBucket.add(inRequester);


        return true;
    }

    /**
     * Removes a registered interest for the given OPC path.
     *
     * @param inRequester
     * @param opcPath the path that is to be removed from registered.
     */
    public boolean removeSimpleHashProductRequest(final Object inRequester, final String opcPath) {
        final String real_hash_key = opcPath.concat(" =");
        final List requesterBucket;

        if ((requesterBucket = (List) gHashKeyConsumers.get(real_hash_key)) != null) {
            // List.remove takes out one occurrence only. The result is false when this requester
            // was not in the bucket.
            return requesterBucket.remove(inRequester);
        }

        return false;

    }

    /**
     * Registers a handler with the CometD client and for local notifications
     *
     * @param eventHandler
     */
    public void addCometDEventHandler(CometDEventHandler<Map<String,Object>> eventHandler) {
        cometdClient.addCometDEventHandler( eventHandler );
        eventHandlers.add( eventHandler );
    }

    /**
     * Removes a handler from the CometD client and from local notifications
     *
     * @param eventHandler
     */
    public void removeCometDEventHandler(CometDEventHandler<Map<String,Object>> eventHandler) {
        cometdClient.removeCometDEventHandler( eventHandler );
        eventHandlers.remove( eventHandler );
    }

    /**
     * Passes the event to all registered handlers
     *
     * @param type
     * @param payload
     */
    private void notifyListeners(CometDEventHandler.EVENT_TYPE type, Object payload) {
        try {
           // An exception from one handler is logged and skips the handlers after it for this
           // event.
           for (CometDEventHandler<Map<String,Object>> eventHandler : new ArrayList<>(eventHandlers) ) {
              eventHandler.onEvent( type, payload );
           }
        } catch (Exception err){
           logger.severe(err.getMessage());
           err.printStackTrace();
        }
    }




    
    /**
     * The production distributor
     */
    private class ProductDistributor implements Runnable {

        List<Consumer> consumersToSendTo = new ArrayList(500);
        List<DecisionManager> specsToRemove = new ArrayList(500);

        @Override
        public void run() {
            // Lines are copied out under the lock and the bucket is cleared, so producers are
            // blocked only for the copy and not while consumers run.
            final List<String> tempBucket = new ArrayList();
            // The loop ends once disconnect sets DIE. It is checked once per pass, so the thread
            // can run up to one more batch.
            while (!DIE) {
                try {
                    // This size check is made without the lock. A line added just after it is
                    // picked up on the next pass, 250 ms later.
                    if (distributionBucket.size() > 0) {
                        tempBucket.clear();
                        synchronized (distributionBucket) {
                            tempBucket.addAll(distributionBucket);
                            distributionBucket.clear();
                        }
                        for (final String aLine : tempBucket) {
                            sendLineToConsumers(aLine);
                        }
                    }
                } catch (final Exception err) {
                    printError("Error in String Distributor: " + err.toString());
                    err.printStackTrace();
                    printError("-----------------------------------------------");
                    takeABreak(500);
                }
                // The loop polls every 250 ms. After an error it waits an extra 500 ms first, so a
                // failing consumer cannot spin the thread.
                takeABreak(250);
            }
        }

        private Consumer gSLTCaConsumer;
        private Map gSLTCconsumerSpecs;
        private Iterator gSLTCconsumerKeys, gSLTCenum;
        private DecisionManager gSLTCaSpec;

        private void sendLineToConsumers(final String aLine) throws Exception {
            if (consumersToSendTo.size() > 0) {
                consumersToSendTo.clear();
            }

            if (gRegExConsumers.size() > 0) {
                synchronized (gRegExConsumers) {
                    for (gSLTCenum = gRegExConsumers.keySet().iterator(); gSLTCenum.hasNext();) {
                        // Requester keys are cast to Consumer here. A requester that is not a
                        // Consumer throws, the error is printed, and the rest of the current batch
                        // in tempBucket is not delivered.
                        gSLTCaConsumer = (Consumer) gSLTCenum.next();
                        gSLTCconsumerSpecs = (Map) gRegExConsumers.get(gSLTCaConsumer);

                        if (gSLTCconsumerSpecs != null) {
                            for (gSLTCconsumerKeys = gSLTCconsumerSpecs.keySet().iterator(); gSLTCconsumerKeys.hasNext();) {
                                gSLTCaSpec = (DecisionManager) gSLTCconsumerKeys.next();
                                if (gSLTCaSpec.isSatisfiedBy(aLine)) {
                                    // A consumer is added once per matching spec, so one line can
                                    // be delivered to it more than once. The hash-key bucket below
                                    // can add it again too.
                                    consumersToSendTo.add(gSLTCaConsumer);
                                    // Specs registered as non-persistent serve a single match.
                                    // They are collected here and removed only after the key
                                    // iteration ends, because removing during keySet iteration
                                    // would throw ConcurrentModificationException.
                                    if (!(Boolean) gSLTCconsumerSpecs.get(gSLTCaSpec)) {
                                        specsToRemove.add(gSLTCaSpec);
                                    }
                                }
                            }
                            if (specsToRemove.size() > 0) {
                                for (final DecisionManager aSpec : specsToRemove) {
                                    gSLTCconsumerSpecs.remove(aSpec);
                                }
                                specsToRemove.clear();
                            }
                        }
                    }
                }
            }

            final String hashKey = CrossroadsBabelFish.makeProductHashKey(aLine);
            if (hashKey != null) {
                final List<Consumer> consumerBucket = (List) gHashKeyConsumers.get(hashKey);
                if (consumerBucket != null) {
                    // Both branches add the same consumers. The single-element case just avoids
                    // addAll.
                    if (consumerBucket.size() == 1) {
                        consumersToSendTo.add(consumerBucket.get(0));
                    } else {
                        consumersToSendTo.addAll(consumerBucket);
                    }
                }
            }

            if (consumersToSendTo.size() > 0) {
                for (final Consumer aConsumer : consumersToSendTo) {
                    aConsumer.acceptProduct(aLine);
                    // The consumer thread is interrupted after accepting the line, which wakes it
                    // if it is sleeping or waiting.
                    if (aConsumer.getConsumerThreadRef() != null) {
                        aConsumer.getConsumerThreadRef().interrupt();
                    }
                }
            }
        }
    }

    /**
     * Class that will decide wether an OPC_Update String matches or not.
     */
    private class DecisionManager {

        private Pattern gPattern;
        public String gRegEx = "";

        /**
         * Constructor that will set up a Java regular expression Pattern
         * through an initial search String.
         *
         * @param regEx The String denoting the tags being asked for.
         */
        DecisionManager(final String regEx) {
            // An invalid regex falls back to ".*", which matches every line. gRegEx still keeps
            // the original text, so duplicate checks and removal still work by that text.
            try {
                gPattern = Pattern.compile(regEx);
            } catch (final Exception err) {
                System.err.println("DecisionManager: Error while parsing RegExp (" + regEx + ")!");
                System.err.println("Error = " + err.toString());
                System.err.println("Will use '.*' (match to everything)");
                gPattern = Pattern.compile(".*");
            }
            gRegEx = regEx;
        }

        /**
         * Method that checks with initial search String-driven Java regular
         * expression Pattern if input String matches.
         *
         * @param inStr String which is to be matched against.
         * @return <code>true</code> if input String matches registered
         * Pattern,else <code>false</code>.
         */
        public boolean isSatisfiedBy(final String inStr) {
            // matches() requires the whole line to match, not a substring. For example,
            // "Plant\\..*" matches "Plant.T1 = 42,..." but "T1" alone does not.
            return gPattern.matcher(inStr).matches();
        }

        public boolean isEqual(final String inStr) {
            return inStr.compareTo(gRegEx) == 0;
        }

        @Override
        public boolean equals(final Object dm) {
            if (dm instanceof DecisionManager) {
                final DecisionManager dmI = (DecisionManager) dm;
                return (dmI.gRegEx.compareTo(gRegEx) == 0);
            }
            return false;
        }
    }


    /**
     * CometD Event Handler
     */
    private class CometDEventHandlerImpl extends CometDEventHandler<Map<String,Object>> {

        public CometDEventHandlerImpl() {
            // Empty stub
        }

        String getCompoundID(OPCTag50 tag) {
            // The source id prefix keeps equal paths from different sources apart in the cache.
            // For example: "srv1:Plant.T1".
            return String.format("%s:%s", tag.getSourceId(), tag.getOPCPath() );
        }

        private List<OPCTag50> getDataEvents(Map<String, Object> rawData) {
            List<OPCTag50> updates = new ArrayList<OPCTag50>();

            String sourceId = (String) rawData.get("source_id");
            String sourceUUID = (String) rawData.get("source_uuid");

            Map<String, Object> payload = (Map<String, Object>) rawData.get("publish_payload");
            // These values are unboxed as long, so the payload must carry them as Long. A missing
            // entry throws NullPointerException.
            long defaultUpdatedAt = (long) payload.get("default_updated_at");
            long defaultQuality = (long) payload.get("default_quality");

            Map<String, Long> updatedAt = (Map<String, Long>) payload.get("updated_at");
            Map<String, Long> quality = (Map<String, Long>) payload.get("quality");

            // tag_id and tag_value are parallel arrays indexed together. tag_value must be at
            // least as long as tag_id.
            Object[] tags = (Object[]) payload.get("tag_id");
            Object[] values = (Object[]) payload.get("tag_value");

            for (int i = 0; i < tags.length; i++) {
                Long tagId = (Long) tags[i];
                String tagValue = (String) values[i];
                String tagIdKey = tagId.toString();

                // Per-tag timestamp and quality maps are keyed by the tag id as a decimal string,
                // for example "17". Tags not listed there take the payload defaults.
                Long tagUpdatedAt = updatedAt.getOrDefault(tagIdKey, defaultUpdatedAt);
                Long tagQuality = quality.getOrDefault(tagIdKey, defaultQuality);

                //
                // transform tag to OPCTag
                TagDBItem tagSpec = TagDBLookup.getInstance().lookup(tagId, sourceId);
                // Ids that cannot be mapped to a path are logged and skipped. They reach neither
                // the consumers nor either cache.
                if (tagSpec != null) {
                    OPCTag50 opcTag = makeOPCTag(tagSpec, sourceId, sourceUUID, tagId, tagValue, tagQuality, tagUpdatedAt);

                    updates.add(opcTag);

                    // Cache all tag updates for later use
                    TagDBLookup.getInstance().updateValue( tagSpec.getTag_alias(), opcTag );

                    // update the latest value cache locally
                    gTagUpdatesCache.put( getCompoundID( opcTag ), opcTag );
                } else {
                    logger.severe(String.format("Unable to map tagId to path [%s][%s]", sourceId, tagId));
                }
            }

            return updates;
        }

        private OPCTag50 makeOPCTag(TagDBItem tagSpec, String sourceId, String sourceUUID, Long tagId, String tagValue, Long quality, Long updatedAt) {

            OPCTag50 tag = new OPCTag50();
            tag.setSourceId(sourceId);
            tag.setSourceUUID(sourceUUID);
            tag.setTagId(tagId);
            tag.setOPCValue(tagValue);
            // Quality is good only when the numeric quality is exactly 1.
            tag.setOPCQuality(quality==1);
            tag.setLastUpdated(updatedAt);
            tag.setOPCPath(tagSpec.getTag_alias());
            tag.setOPCType(tagSpec.getTag_type());
            tag.setEngUnit(tagSpec.getEng_unit());

            return tag;
        }

        private void processTagWriteFeedback(Map<String, Object> payload) {
            List<String> updates = new ArrayList<String>();

            String sourceId = (String) payload.get("source_id");

            Map<String, Object> wf_payload = (Map<String, Object>) payload.get("write_feedback_payload");

            //
            // tags on which write were attempted
            Object[] tags = (Object[]) wf_payload.get("tag_id");
            Object[] values = (Object[]) wf_payload.get("tag_value");
            Object[] status = (Object[]) wf_payload.get("status");
            Object[] error = (Object[]) wf_payload.get("error");

            for (int i = 0; i < tags.length; i++) {
                Long tagId = (Long) tags[i];
                String tagValue = (String) values[i];
                Long tagStatus = (Long) status[i]; //Ok = 1
                String tagError = (String) error[i];

                TagDBItem tagSpec = TagDBLookup.getInstance().lookup(tagId, sourceId);
                if (tagSpec != null) {
                    String fullPath = tagSpec.getTag_alias();

                    // Only status 1 counts as success. Any other value, including an error code,
                    // takes the NACK path.
                    if (tagStatus==1) {
                        updates.add( "# WRITE "+ fullPath + ": ACK" );
                        logger.info("WriteFeedback: success write["+tagSpec+"] value="+tagValue);
                        notifyListeners( EVENT_TYPE.WRITE_OK, "writeTags: [OK] for tag:"+ tagSpec.toString() );
                    } else {
                        // To inform client that write fails & restore last good value in the client side
                        updates.add("# WRITE "+ fullPath + ": NACK");
                        // On a failed write, the NACK line is followed by the last cached value of
                        // the tag, so clients can restore what they showed before the write.
                        OPCTag50 currentValue = TagDBLookup.getInstance().lookupValue(fullPath);

                        if (currentValue!=null) {
                            updates.add( convertToLegacy( currentValue ) );
                        }
                        // and register an error
                        logger.severe("WriteFeedback: failed write["+tagSpec+"] msg="+tagError);
                        notifyListeners( EVENT_TYPE.WRITE_ERROR, "writeTags: [failed] error: "+tagError+" for tag:"+ tagSpec.toString() );
                    }
                }
            }


            // Feedback lines are queued in one batch, so a NACK is always distributed before the
            // value that follows it.
            distributeLegacyEvents(updates);
        }
        @Override
        public void onEvent(EVENT_TYPE type, Object payload) {
        }

        @Override
        public void onMessage(Map<String, Object> eventMap) {
            String type = eventMap.getOrDefault("type", "none").toString();

            // Full publishes, deltas and cache dumps all go through the same decoding and are
            // queued the same way.
            if (type.equals("publish-full") || type.equals("publish-delta") || type.equals("cache-dump")) {

                distributeLegacyEvents( getDataEvents( eventMap ) );

            } else if (type.equals("tag_write_feedback")) {

                processTagWriteFeedback( eventMap );

            } else {
                logger.warning("Unprocessed payload received: "+ eventMap.toString() );
            }

        }

        @Override
        public void onError(Exception value) {
        }
    }
}
