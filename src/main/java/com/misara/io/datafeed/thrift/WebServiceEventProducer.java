/*
 * Polls a tag-update web service on a reader thread and fans the updates out as text lines on a
 * distributor thread. The reader registers the client and loads the tag database into id and name
 * maps. About every three seconds it then fetches updates, caches the latest per tag id, and
 * appends each update to a shared bucket as a "name = value,type,quality" line. The distributor
 * drains the bucket and gives each line to requesters whose regular expressions match it or whose
 * path key equals the line's hash key. initialize must be called before startProduction, and
 * stopProduction ends both threads and drops all requests.
 */
package com.misara.io.datafeed.thrift;

import biz.misara.defines.iEvent;
import biz.misara.interfaces.Consumer;
import biz.misara.interfaces.Producer;
import biz.misara.interfaces.iEventListener;
import biz.misara.io.opc.OPCConnectProblemWindow;
import biz.misara.io.translators.CrossroadsBabelFish;
import biz.misara.util.ThreadUtils;

import com.misara.io.datafeed.thrift.stubs.ConnectionID;
import com.misara.io.datafeed.thrift.stubs.GeneralException;
import com.misara.io.datafeed.thrift.stubs.HMIClientID;
import com.misara.io.datafeed.thrift.stubs.HMITagDBItem;
import com.misara.io.datafeed.thrift.stubs.HMITagDBItems;
import com.misara.io.datafeed.thrift.stubs.HMITagServers;
import com.misara.io.datafeed.thrift.stubs.HMITagUpdateItem;
import com.misara.io.datafeed.thrift.stubs.HMITagUpdates;
import com.misara.io.datafeed.thrift.stubs.HMIUserCredentials;
import com.misara.io.datafeed.thrift.stubs.TagWriteItem;
import com.misara.io.datafeed.thrift.stubs.UserLevel;

import java.util.ArrayList;
import java.util.Collection;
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

import javax.swing.JOptionPane;

import org.apache.thrift.TException;

public class WebServiceEventProducer implements Runnable, Producer {

    private String gHostID;
    private HMIClient gClient;
    private HMIClientID gClientID;
    private HMITagServers gTagServers;
    private HMITagDBItems gTagDatabase;
    /*
     * The reg-exp consumers map contains maps of itself
     */
    private final Map gRegExConsumers = new HashMap();
    /**
     * Maps "path =" keys to CopyOnWriteArrayLists of requesters, which the distributor reads while
     * other threads add or remove requests.
     */
    private final Map gHashKeyConsumers = new ConcurrentHashMap();
    /*
     * All the strings are dumped into this guy. A separate Thread reads from it
     * and distributes strings to consumers
     */
    private final List<String> gLineBucket = new ArrayList<>();
    /**
     * Filled by refreshTagDatabase and read by convertToLegacy and writeTag. Entries are
     * overwritten by id or alias but never cleared, so a tag missing from a later database keeps
     * its earlier entries.
     */
    private final Map<Integer, String> gTagIDToNameMap = new HashMap<>();
    private final Map<String, Integer> gTagNameToIDMap = new HashMap<>();
    private final Map<Integer, HMITagDBItem> gTagIDToTagDBItemMap = new HashMap<>();
    /**
     * Holds only the latest update for each tag id; the reader thread writes it and fire_OPCDump
     * reads it.
     */
    private final Map<Integer, HMITagUpdateItem> gTagUpdatesCache = new ConcurrentHashMap<>();
    /**
     * ACTIVE gates polling and DIE ends both thread loops. They are volatile so the worker threads
     * see changes made by start and stop calls on other threads.
     */
    private volatile boolean ACTIVE = false;
    private volatile boolean DIE = false;
    /**
     * Records whether the threads are running, so startProduction starts them only once per
     * start/stop cycle.
     */
    private boolean SYSTEM_UP = false;
    private Thread supplierThread, distributorThread;
    public static boolean LOCAL_DEBUG = false;
    /**
     * Starts at zero and is set by each database refresh; run compares the clock against it to
     * decide on the ten-minute reload.
     */
    private long lastTagUpdateTime = 0;
    private final OPCConnectProblemWindow gConnectionInfoWindow = new OPCConnectProblemWindow();
    private final Object s_iEventListenerLock = new Object();
    private final Map<iEventListener, String> g_iEventListeners = new HashMap<>();

    public void initialize(final String host_id, final HMIClientID client_id, final HMITagServers servers) {
        gHostID = host_id;
        gClient = new HMIClient(host_id);
        gClientID = client_id;
        gTagServers = servers;
    }

    /**
     * Always returns true. A listener already present is left as is, so each listener is called
     * once per event.
     */
    public boolean register_iEventListener(iEventListener aListener) {
        synchronized (s_iEventListenerLock) {
            if (!g_iEventListeners.containsKey(aListener)) {
                g_iEventListeners.put(aListener, "");
            }
        }
        return true;
    }
    
    public void remove_iEventListener(iEventListener aListener) {
        synchronized (s_iEventListenerLock) {
            if (g_iEventListeners.containsKey(aListener)) {
                g_iEventListeners.remove(aListener);
            }
        }
    }

    /**
     * fire a new event to all registered <code>iEventListener</code> - it is assumed
     * that it is the user's responsibility to run each accept_iEvent in a separate
     * thread if his/her code might block the system.
     * @param event - The fired event
     */
    private void send_iEvent(final iEvent event) {
        // Listeners are called while the lock is held, so registration or removal on another
        // thread waits until every listener has returned.
        synchronized (s_iEventListenerLock) {
            Set<iEventListener> keys = g_iEventListeners.keySet();
            Iterator<iEventListener> it = keys.iterator();
            while (it.hasNext()) {
                iEventListener eventListener = it.next();
                eventListener.accept_iEvent(event);
            }
        }
    }

    private void startAllDelegates() {
        // Both threads are daemons, so they do not keep the JVM alive on their own. This object's
        // run is the reader, and ProductDistributor drains the bucket.
        supplierThread = new Thread(this);
        distributorThread = new Thread(new ProductDistributor());
        supplierThread.setName("WS Reader");
        distributorThread.setName("Event Distributor");
        supplierThread.setDaemon(true);
        distributorThread.setDaemon(true);
        supplierThread.setPriority(Thread.NORM_PRIORITY);
        distributorThread.setPriority(Thread.NORM_PRIORITY);
        supplierThread.start();
        distributorThread.start();
    }

    /**
     * Reader loop: polls tag updates from the service, refreshing the tag
     * database every ten minutes, and queues them for distribution. On any
     * error the connection is re-initialized.
     */
    @Override
    public void run() {
        HMITagUpdates tu;
        while (!DIE) {
            // When ACTIVE is false and DIE is false, the inner loop is skipped and the outer loop
            // keeps rechecking the flags.
            while (ACTIVE && !DIE) {
                try {
                    // A null database means no connection has been set up yet.
                    // initializeConnection also refreshes the database, which sets
                    // lastTagUpdateTime.
                    if(gTagDatabase == null) {
                        initializeConnection();
                    }
                    // The reload is due 600,000 ms after the last refresh. If the refresh was at
                    // time T, a poll at T + 599,999 only fetches updates, while one at T + 600,000
                    // reloads the database first.
                    if(System.currentTimeMillis() < lastTagUpdateTime + 10 * 60 *1000l) {
                        tu = gClient.getTagUpdates(gClientID, gTagServers);
                    }
                    else {
                        refreshTagDatabase();
                        tu = gClient.getTagUpdates(gClientID, gTagServers);
                    }
                    // The cache is updated before lines are queued, so fire_OPCDump already sees
                    // this batch before the distributor sends it. Updates whose id is not in the
                    // database are dropped by convertToLegacy.
                    updateTagCache(tu);
                    distributeLegacyEvents(tu.getUpdates());
                    // A successful poll hides the connection window that initializeConnection
                    // shows; the Swing call is passed to the event thread.
                    if(gConnectionInfoWindow.isVisible()) {
                        ThreadUtils.invokeLaterOnEDT(new Runnable() {

                            @Override
                            public void run() {
                                gConnectionInfoWindow.setVisible(false);
                            }
                        });

                    }
                } catch (Exception err) {
                    // Any failure, including a failed database load, makes the reader re-register
                    // the client and reload the database. If that also fails, the next pass after
                    // the pause tries again.
                    Logger.getLogger(WebServiceEventProducer.class.getName()).log(Level.WARNING, null, err);
                    try {
                        initializeConnection();
                    } catch (TException ex) {
                        Logger.getLogger(WebServiceEventProducer.class.getName()).log(Level.WARNING, null, ex);
                    }
                }
                // The pause also runs after errors, so a service that is down is retried about
                // every three seconds.
                takeABreak(3000);
            }
        }
    }

   private void initializeConnection() throws TException {
        // The show request is only sent while the window is hidden, so repeated retries do not
        // keep re-showing it.
        if(!gConnectionInfoWindow.isVisible()) {
            ThreadUtils.invokeLaterOnEDT(new Runnable() {

                @Override
                public void run() {
                    gConnectionInfoWindow.setHost(gHostID);
                    gConnectionInfoWindow.setMessage("Establishing connection to services ");
                    gConnectionInfoWindow.doShow();
                }
            });
        }

        // The client id is registered before the server list and database are requested with it.
        gClient.registerHMIClient(gClientID);

        // The server list fetched here is only printed; updates and the database are requested for
        // the list given to initialize.
        HMITagServers ts = gClient.getAllTagServers(gClientID);
        System.out.println("[WebServiceEventProducer]: available servers are " + ts.toString());
        System.out.println("[WebServiceEventProducer]: registering for " + gTagServers.getServer_list().toString());
        refreshTagDatabase();
    }

    private void refreshTagDatabase() throws TException {
        Logger.getLogger(WebServiceEventProducer.class.getName()).log(Level.INFO, "TagDatabaseRefresh...");
        // The database maps each ConnectionID to its tag items. Each item is indexed by id and by
        // alias, because updates arrive by id and writes come in by alias.
        gTagDatabase = gClient.getTagDatabase(gClientID, gTagServers);
        Map<ConnectionID, List<HMITagDBItem>> tags = gTagDatabase.getTagdb();
        for(Map.Entry<ConnectionID, List<HMITagDBItem>> entry : tags.entrySet()) {
            List<HMITagDBItem> list = entry.getValue();
            for(HMITagDBItem tagDBItem : list) {
                gTagIDToNameMap.put(tagDBItem.getTag_id(), tagDBItem.getTag_alias());
                gTagNameToIDMap.put(tagDBItem.getTag_alias(), tagDBItem.getTag_id());
                gTagIDToTagDBItemMap.put(tagDBItem.getTag_id(), tagDBItem);
            }
        }
        lastTagUpdateTime = System.currentTimeMillis();
    }

    public void fire_ShowStructure() {
        throw new UnsupportedOperationException("Not implemented now, and will not be in the future.");
    }

    /**
     * Nothing new is fetched; the distributor sends these lines on its next pass.
     */
    public void fire_OPCDump() {
        distributeLegacyEvents(gTagUpdatesCache.values());
    }

    /**
     * Any failure is printed and reported as UserLevel.NONE instead of being thrown.
     */
    public UserLevel authenticate(final String user, final String password) {
        HMIUserCredentials cred = new HMIUserCredentials(user, password);
        try {
            return gClient.authenticateClient(gClientID, cred);
        } catch (Exception err) {
            System.err.println("Unexpected error while trying to log in! err=" + err.toString());
        }
        return UserLevel.NONE;
    }

    /**
     * Returns true even when the service call fails; the error is only printed.
     */
    public boolean deauthenticate() {
        try {
            gClient.deauthenticateClient(gClientID);
        } catch (Exception err) {
            System.err.println("Unexpected error while trying to log out! err=" + err.toString());
        }
        return true;
    }

    /**
     * The tag is written under the id looked up from its alias. An alias not in the database shows
     * a dialog and returns false, while service errors are passed to the caller.
     */
    public boolean writeTag(final String tagName, final String tagValue) throws GeneralException, TException {
        if(gTagNameToIDMap.containsKey(tagName)) {
            TagWriteItem twi = new TagWriteItem(gTagNameToIDMap.get(tagName), tagValue);
            gClient.writeTag(gClientID, twi);
            return true;
        }
        JOptionPane.showMessageDialog(null, "Write failed: tag name was not found!", "Tag Write Message", JOptionPane.ERROR_MESSAGE);
        return false;
    }

    /**
     * Builds "name = value,type,quality" from the update and its database entry. For example,
     * alias Tank1.Level, value 42.5, data type T and quality Q give "Tank1.Level = 42.5,T,Q". An
     * id with no name or no database entry gives null.
     */
    private String convertToLegacy(HMITagUpdateItem tui) {
        int tagId = tui.getTag_id();
        String tagName = gTagIDToNameMap.get(tagId);
        HMITagDBItem tagProps = gTagIDToTagDBItemMap.get(tagId);
        if(tagName != null && tagProps != null)  {
            StringBuilder sb = new StringBuilder(100);
            sb.append(tagName).append(" = ").append(tui.getValue());
            sb.append(",").append(tagProps.getTag_data_type().toString());
            sb.append(",").append(tui.getQuality());
            return sb.toString();
        }
        else 
            return null;
    }

    private void updateTagCache(HMITagUpdates tu) {
        List<HMITagUpdateItem> updates = tu.getUpdates();
        for (HMITagUpdateItem tagUpdateItem : updates) {
            gTagUpdatesCache.put(tagUpdateItem.getTag_id(), tagUpdateItem);
        }
    }

    private void distributeLegacyEvents(Collection<HMITagUpdateItem> tu) {
        // The bucket's own monitor is also taken by the distributor's drain, so a batch is added
        // as a whole.
        synchronized (gLineBucket) {
            for (HMITagUpdateItem tagUpdateItem : tu) {
                String legacyString = convertToLegacy(tagUpdateItem);
                if (legacyString != null) {
                    gLineBucket.add(legacyString);
                }
            }
        }
    }

    private void printError(String message) {
        System.err.println("[WebServiceEventProducer]: " + message);
    }

    /**
     * An interrupt ends the sleep early and is ignored.
     */
    private void takeABreak(long milis) {
        try {
            Thread.sleep(milis);
        } catch (Exception err) {
        }
    }

    /**
     * Setting DIE ends both thread loops after their current pass. Clearing SYSTEM_UP lets the
     * next startProduction start new threads.
     */
    public void disconnect() {
        ACTIVE = false;
        DIE = true;
        SYSTEM_UP = false;
        // manual disconnect - release all listeners !!
        removeAllListeners();
    }

    /**
     * The hash-key map is concurrent, but the regex map is cleared under its lock because the
     * distributor iterates it under that lock.
     */
    public void removeAllListeners() {
        gHashKeyConsumers.clear();
        synchronized (gRegExConsumers) {
            gRegExConsumers.clear();
        }
    }

    public void stopProduction() {
        disconnect();
    }

    /**
     * The threads are started on the first call and after a disconnect; other calls just set
     * ACTIVE again.
     */
    public void startProduction() {
        ACTIVE = true;
        if (!SYSTEM_UP) {
            // The threads of an earlier start end before DIE is cleared for the new ones.
            while ((supplierThread != null && supplierThread.isAlive())
                    || (distributorThread != null && distributorThread.isAlive())) {
                takeABreak(100);
            }
            DIE = false;
            startAllDelegates();
            SYSTEM_UP = true;
        }
    }

    public boolean isActive() {
        return ACTIVE;
    }

    /**
     * Removes the first spec whose text equals spec, which must be a String. Breaking right after
     * the removal keeps next from being called on the modified key set, which would throw
     * ConcurrentModificationException.
     */
    public void removeRequest(Object requester, Object spec) {
        synchronized (gRegExConsumers) {
            Map consumerSpecs = (Map) gRegExConsumers.get(requester);
            if (consumerSpecs == null) {
                return;
            }
            DecisionManager dManager;
            Iterator iterator;
            System.err.println("Removing request for " + spec + " out of "
                    + consumerSpecs.size() + "number of requests");
            iterator = consumerSpecs.keySet().iterator();
            while (iterator.hasNext()) {
                dManager = (DecisionManager) iterator.next();
                if (dManager.isEqual((String) spec)) {
                    consumerSpecs.remove(dManager);
                    break;
                }
            }
            System.err.println("Request Removed. New number of requests for this"
                    + " object is " + consumerSpecs.size());
        }
    }

    /**
     * With persistant true the spec stays after it matches; with false it is removed after its
     * first matching line.
     */
    public boolean requestProduct(final Object requester, final Object regExSpec, final boolean persistant) {
        return requestRegExProduct(requester, regExSpec, persistant);
    }

    public boolean requestProduct(final Object requester, final Object regExSpec) {
        return requestRegExProduct(requester, regExSpec, false);
    }

    public boolean requestOneTimeRegExProduct(final Object requester, final Object spec) {
        return requestRegExProduct(requester, spec, false);
    }

    /**
     * Each requester gets its own map from DecisionManager to persistence flag. DecisionManager
     * overrides equals but not hashCode, so a map lookup cannot find an equal spec, and this scan
     * finds duplicates instead. A repeated regex keeps its first flag, and the method always
     * returns true.
     */
    public boolean requestRegExProduct(final Object requester, final Object regExSpec, final boolean persistant) {
        synchronized (gRegExConsumers) {
            if (!gRegExConsumers.containsKey(requester)) {
                gRegExConsumers.put(requester, new HashMap());
            }
            Map consumerSpecs = (Map) gRegExConsumers.get(requester);
            // Use a decision manager
            DecisionManager dm = new DecisionManager((String) regExSpec);
            boolean unique;
            Iterator iterator;
            DecisionManager edm;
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
                    consumerSpecs.put(dm, persistant);
                }
            } else {
                consumerSpecs.put(dm, persistant);
            }
        }// synchronized
        return true;
    }

    /*
     * A specific case of a Regular Expression search: requesters are keyed by
     * "variable_name =" instead of being matched against a reg-exp
     */
    public boolean requestSimpleHashProduct(final Object requester, final String opcPath) {
        // The key is the path plus " =", so "Tank1.Level" becomes "Tank1.Level ="; lines whose
        // computed hash key equals it go to these requesters.
        String real_hash_key = opcPath.concat(" =");
        List requesterBucket;
        if((requesterBucket = (List) gHashKeyConsumers.get(real_hash_key)) == null) {
            requesterBucket = new CopyOnWriteArrayList();
            gHashKeyConsumers.put(real_hash_key, requesterBucket);
        }
        // Duplicates are not checked, so a requester added twice receives each matching line twice
        // and needs two removals.
        requesterBucket.add(requester);
        return true;
    }
    
    public boolean removeSimpleHashProductRequest(final Object requester, final String opcPath) {
        String real_hash_key = opcPath.concat(" =");
        List requesterBucket;
        if((requesterBucket = (List) gHashKeyConsumers.get(real_hash_key)) != null) {
            // List.remove drops one occurrence and reports whether it found one; an emptied bucket
            // stays in the map.
            return requesterBucket.remove(requester);
        }
        return false;
    }

    /*
     * Takes the queued lines out of the bucket and hands each one to the
     * consumers whose reg-exp or hash-key requests it matches
     */
    private class ProductDistributor implements Runnable {

        /**
         * Reused for every line: the first list holds the current line's targets, the second holds
         * one-time specs to drop after one requester is scanned.
         */
        List<Consumer> consumersToSendTo = new ArrayList<>(500);
        List<DecisionManager> specsToRemove = new ArrayList<>(500);
        private Consumer gSLTCaConsumer;
        private Map gSLTCconsumerSpecs;
        private Iterator gSLTCconsumerKeys;
        private DecisionManager gSLTCaSpec;
        private Iterator gSLTCenum;

        public void run() {
            List<String> tempBucket = new ArrayList<>();
            while (!DIE) {
                try {
                    // The unlocked size check is only a quick test. The copy and clear happen
                    // under the lock, so no line added in between is lost, and consumers are
                    // called after the lock is released, so the reader is not held up.
                    if (gLineBucket.size() > 0) {
                        tempBucket.clear();
                        synchronized (gLineBucket) {
                            tempBucket.addAll(gLineBucket);
                            gLineBucket.clear();
                        }
                        for (String aLine : tempBucket) {
                            sendLineToConsumers(aLine); 
                        }
                    }
                } catch (Exception err) {
                    printError("Error in String Distributor: ".concat(err.toString()));
                    err.printStackTrace();
                    printError("-----------------------------------------------");
                    takeABreak(500);
                }
                // Lines are drained about every 250 ms, with an extra 500 ms after an error. An
                // exception drops the rest of that batch, because tempBucket is cleared on the
                // next pass that finds lines.
                takeABreak(250);
            }
        }

        private void sendLineToConsumers(String aLine) throws Exception {

            if (consumersToSendTo.size() > 0) {
                consumersToSendTo.clear();
            }
            if (gRegExConsumers.size() > 0) {
                /*
                 * Now match each string to all the DecisionManagers
                 */
                // Consumers iterator
                synchronized (gRegExConsumers) {
                    gSLTCenum = gRegExConsumers.keySet().iterator();
                    // Go over the consumers to see who needs the current message
                    while (gSLTCenum.hasNext()) {
                        // Requesters are cast to Consumer here, so a regex request from an object
                        // that is not a Consumer throws ClassCastException and ends delivery of
                        // that line.
                        gSLTCaConsumer = (Consumer) gSLTCenum.next();
                        gSLTCconsumerSpecs = (Map) gRegExConsumers.get(gSLTCaConsumer);
                        if (gSLTCconsumerSpecs != null) {
                            gSLTCconsumerKeys = gSLTCconsumerSpecs.keySet().iterator();
                            while (gSLTCconsumerKeys.hasNext()) {
                                gSLTCaSpec = (DecisionManager) gSLTCconsumerKeys.next();
                                // A consumer whose line matches two of its specs is added twice
                                // and receives the line twice.
                                if (gSLTCaSpec.isSatisfiedBy(aLine)) {
                                    consumersToSendTo.add(gSLTCaConsumer);
                                    // A false flag marks a one-time spec. It is collected and
                                    // removed only after the key iteration ends, because removing
                                    // during the iteration would break the iterator.
                                    if (!(Boolean) gSLTCconsumerSpecs.get(gSLTCaSpec)) {
                                        specsToRemove.add(gSLTCaSpec);
                                    }
                                }
                            }
                            /*
                             * Clean out all of the one time shot requests
                             */
                            if (specsToRemove.size() > 0) {
                                for (DecisionManager aSpec : specsToRemove) {
                                    gSLTCconsumerSpecs.remove(aSpec);
                                }
                                specsToRemove.clear();
                            }
                        }
                    }
                }// synchronized
            }
            /*
             * Now apply the HashKey procedure
             */
            String hashKey = CrossroadsBabelFish.makeProductHashKey(aLine);
            // A null hash key skips hash-key delivery, while regex matches are still sent.
            if (hashKey != null) {
                List<Consumer> consumerBucket;
                if ((consumerBucket = (List<Consumer>) gHashKeyConsumers.get(hashKey)) != null) {
                    // Both branches add the same requesters; the single-requester case just avoids
                    // addAll.
                    if (consumerBucket.size() == 1) {
                        consumersToSendTo.add(consumerBucket.get(0));
                    } else {
                        consumersToSendTo.addAll(consumerBucket);
                    }
                }
            }

            if (consumersToSendTo.size() > 0) {
                for (Consumer aConsumer : consumersToSendTo) {
                    aConsumer.acceptProduct(aLine);
                    // If consumer is sleeping - interrupt it
                    if (aConsumer.getConsumerThreadRef() != null) {
                        aConsumer.getConsumerThreadRef().interrupt();
                    }
                }
            }
        }
    }

    /**
     * Pairs a compiled pattern with its source text: matching uses the pattern, and equality uses
     * the text.
     */
    private class DecisionManager {

        private Pattern gPattern;
        public String gRegEx = "";

        DecisionManager(String regEx) {
            try {
                // An invalid expression falls back to ".*", which matches every line. gRegEx still
                // keeps the given text, so removeRequest and duplicate checks still compare
                // against it.
                gPattern = Pattern.compile(regEx);
            } catch (Exception err) {
                System.err.println("DecisionManager: Error while parsing RegExp ("
                        + regEx + ")!");
                System.err.println("Error = " + err.toString());
                System.err.println("Will use '.*' (match to everything)");
                gPattern = Pattern.compile(".*");
            }
            gRegEx = regEx;
        }

        public boolean isSatisfiedBy(String inStr) {
            // matches() requires the whole line to match, so "Tank1.*" matches "Tank1.Level =
            // 42.5,T,Q" but "Level" does not.
            return gPattern.matcher(inStr).matches();
        }

        public boolean isEqual(String inStr) {
            return ((inStr.compareTo(gRegEx) == 0));
        }

        @Override
        public boolean equals(Object dm) {
            if (dm instanceof DecisionManager) {
                DecisionManager dmI = (DecisionManager) dm;
                return (dmI.gRegEx.compareTo(gRegEx) == 0);
            }
            return false;
        }
    }
}
