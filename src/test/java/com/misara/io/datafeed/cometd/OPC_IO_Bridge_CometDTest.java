/*
 * Runs one OPC_IO_Bridge_CometD against the local CometD endpoint for the whole class and checks
 * what its consumers get: value lines of the form "path = value,TYPE,QUALITY", write answers as "#
 * WRITE path: ACK" or "NACK", write errors as events, a replay on forceOPCDump, and production
 * after the comm loop is stopped and restarted. The endpoint and sign-in are set before the bridge
 * is built and started. Because every test shares the bridge, each registers its own Lines
 * consumer and reads only the lines its pattern or path selects. The last test clears the
 * signed-in token by reflection to see a handshake refused, then restores it.
 */
package com.misara.io.datafeed.cometd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misara.io.api.tagdb.TagDBLookup;
import com.misara.io.datafeed.Lines;
import com.misara.io.datafeed.SwingLookup;
import com.misara.oauth.AuthToken;
import com.misara.oauth.AuthenticationGateway;
import com.misara.oauth.Credentials;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class OPC_IO_Bridge_CometDTest {

    private static final String SOURCE_UUID = "a86185f7-a512-4b61-b748-95b1350fda10";
    private static final String SETPOINT = "Site.Chiller.o.CH1_Setpoint_degF";
    private static final String SUPPLY = "Site.Chiller.i.CH1_Supply_degF"; // read-only
    private static final String RUNNING = "Site.Chiller.i.CH1_Running";

    private static OPC_IO_Bridge_CometD bridge;

    /**
     * Records the type of each event it is given, in order, and ignores messages and errors.
     */
    static class Events extends CometDEventHandler<Map<String, Object>> {
        final BlockingQueue<EVENT_TYPE> events = new LinkedBlockingQueue<>();

        public void onEvent(EVENT_TYPE type, Object payload) {
            events.add(type);
        }

        public void onMessage(Map<String, Object> message) {
        }

        public void onError(Exception error) {
        }

        /**
         * Drains events, waiting up to 15 s for each one, until the wanted type appears; events of
         * other types seen before it are consumed and lost, and a 15 s gap ends the wait with
         * false.
         */
        boolean waitFor(EVENT_TYPE type) throws InterruptedException {
            for (EVENT_TYPE event; (event = events.poll(15, TimeUnit.SECONDS)) != null;) {
                if (event == type) {
                    return true;
                }
            }
            return false;
        }
    }

    @BeforeClass
    public static void startBridge() throws Exception {
        StandIns.start();
        CometDClient.setEndPoint("http://localhost:8080/TagEventGateway/gw");
        AuthenticationGateway.authenticateAsCurrent(new Credentials("demo.user@sample.example", "PASSWORD_PLACEHOLDER"));
        bridge = new OPC_IO_Bridge_CometD();
        bridge.addServerToListenTo(SOURCE_UUID);
        bridge.startObject();
    }

    @AfterClass
    public static void stopBridge() throws Exception {
        bridge.stopObject();
    }

    /** waits until a value of the path has arrived, so that the bridge knows the path */
    private static void known(String path) throws InterruptedException {
        // Polls lookupValue until it is non-null, for up to 20 s, so that a write is attempted
        // only once the tag database holds the path.
        assertTrue("a value of " + path, SwingLookup.waitFor(() -> TagDBLookup.getInstance().lookupValue(path) != null, 20000));
    }

    @Test
    public void testLiveValuesReachRegexAndPathConsumers() throws Exception {
        Lines byRegex = new Lines();
        Lines byPath = new Lines();
        // The regex consumer sees every chiller input, so next skips lines until one starts with
        // SUPPLY; the path consumer sees only RUNNING, so an empty head takes its first line.
        bridge.submitPermanentRegExRequest(byRegex, "Site\\.Chiller\\.i\\..*");
        bridge.submitPermanentHashKeyRequest(byPath, RUNNING);
        assertEquals(SUPPLY + " = 42.1,FLOAT,GOOD", byRegex.next(SUPPLY, 20000));
        assertEquals(RUNNING + " = 1,BOOL,GOOD", byPath.next("", 20000));
    }

    @Test
    public void testSyncWriteIsAcknowledgedAndTheNewValueArrives() throws Exception {
        known(SETPOINT);
        Lines lines = new Lines();
        // Dots are escaped so the pattern matches the literal path anywhere in a line, which also
        // catches the "# WRITE path: ACK" line.
        bridge.submitPermanentRegExRequest(lines, ".*" + SETPOINT.replace(".", "\\.") + ".*");
        assertTrue(bridge.syncWriteTag(SETPOINT, "43.5"));
        // The new value line is expected first and the acknowledgement within a second after it;
        // each next skips any lines whose head does not match.
        assertEquals(SETPOINT + " = 43.5,FLOAT,GOOD", lines.next(SETPOINT + " = 43.5", 15000));
        assertEquals("# WRITE " + SETPOINT + ": ACK", lines.next("# WRITE", 1000));
    }

    @Test
    public void testReadOnlyWriteIsRefusedWithTheLastGoodValue() throws Exception {
        known(SUPPLY);
        Lines lines = new Lines();
        bridge.submitPermanentRegExRequest(lines, ".*" + SUPPLY.replace(".", "\\.") + ".*");
        // syncWriteTag still returns true for a read-only tag; the refusal arrives only as a NACK
        // line.
        assertTrue(bridge.syncWriteTag(SUPPLY, "99.9"));
        assertEquals("# WRITE " + SUPPLY + ": NACK", lines.next("# WRITE", 15000));
        // The empty head takes exactly the next line, which must restore the last good value of
        // the read-only tag.
        assertEquals("the line after the NACK", SUPPLY + " = 42.1,FLOAT,GOOD", lines.next("", 1000));
    }

    @Test
    public void testWriteToUnknownPathIsAWriteError() throws Exception {
        Events events = new Events();
        // The handler is attached to the shared bridge's producer and removed in finally, so it
        // does not collect events in later tests.
        bridge.getDataProducer().addCometDEventHandler(events);
        try {
            // For an unknown path syncWriteTag returns false, and a WRITE_ERROR event follows.
            assertFalse(bridge.syncWriteTag("Site.Chiller.o.NoSuchTag", "1"));
            assertTrue(events.waitFor(CometDEventHandler.EVENT_TYPE.WRITE_ERROR));
        } finally {
            bridge.getDataProducer().removeCometDEventHandler(events);
        }
    }

    @Test
    public void testAsyncWriteAnswersItsListener() throws Exception {
        known(SETPOINT);
        Lines listener = new Lines();
        // The listener is answered directly, with no request registered for it.
        assertTrue(bridge.asyncWriteTag(listener, null, SETPOINT, "42.0"));
        assertEquals("# WRITE " + SETPOINT + ": ACK", listener.next("", 15000));
    }

    @Test
    public void testProductionResumesAfterAStop() throws Exception {
        Lines before = new Lines();
        bridge.submitPermanentRegExRequest(before, ".*");
        bridge.stopCommLoop();
        // the stop dropped the requests; removing one of them is ignored
        bridge.getDataProducer().removeRequest(before, ".*");
        // After the restart a new path request is needed; the second next, waiting 1 s, checks
        // that RUNNING is not delivered twice.
        bridge.startCommLoop();
        Lines lines = new Lines();
        bridge.submitPermanentHashKeyRequest(lines, RUNNING);
        assertEquals(RUNNING + " = 1,BOOL,GOOD", lines.next("", 20000));
        assertNull("each value comes once", lines.next("", 1000));
    }

    @Test
    public void testDumpReplaysTheCache() throws Exception {
        // right after a full publish the next one is seconds away, so a line within 2 s is the dump
        Lines lines = new Lines();
        bridge.submitPermanentHashKeyRequest(lines, RUNNING);
        // Waiting for one publish first ensures RUNNING is already cached before the dump is
        // forced.
        assertNotNull(lines.next("", 20000));
        bridge.forceOPCDump();
        assertEquals(RUNNING + " = 1,BOOL,GOOD", lines.next("", 2000));
    }

    @Test
    public void testHandshakeWithoutSignInIsRefused() throws Exception {
        // The gateway's private static currentToken is read and cleared by reflection; get and set
        // take null as the target because the field is static.
        Field current = AuthenticationGateway.class.getDeclaredField("currentToken");
        current.setAccessible(true);
        AuthToken signedIn = (AuthToken) current.get(null);
        current.set(null, null);
        try {
            // A new client, separate from the bridge's own, starts a link with an empty
            // subscription list; without a token its handshake must end in HANDSHAKE_BAD.
            CometDClient client = new CometDClient();
            Events events = new Events();
            client.addCometDEventHandler(events);
            client.startLink(Collections.emptyList());
            assertTrue(events.waitFor(CometDEventHandler.EVENT_TYPE.HANDSHAKE_BAD));
        } finally {
            // The token is restored in finally, so the remaining tests in the class stay signed
            // in.
            current.set(null, signedIn);
        }
    }
}
