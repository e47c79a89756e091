/*
 * Starts a fresh OPC_IO_Bridge_Web for each test, listening to one source, and checks the legacy
 * lines it gives to permanent, one-time and path consumers, the replay from forceOPCDump,
 * production after a stop and restart, and writes that succeed or are refused. A refused write
 * shows a modal message dialog, so refused runs syncWriteTag on its own thread, finds and disposes
 * the dialog from the test thread, and then expects false. Tests that write or dump first call
 * setpointLines, which waits for the first set point line. Signing in with Authenticate is what
 * allows a write.
 */
package com.misara.io.datafeed.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misara.io.datafeed.Lines;
import com.misara.io.datafeed.SwingLookup;
import com.misara.io.datafeed.thrift.stubs.UserLevel;

import java.awt.EventQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class OPC_IO_Bridge_WebTest {

    private static final String SETPOINT = "Site.Cogen.o.GT1_Setpoint_MW";

    private OPC_IO_Bridge_Web bridge;

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @Before
    public void startBridge() throws Exception {
        bridge = new OPC_IO_Bridge_Web();
        bridge.setConnectionName("bridge-test");
        bridge.addServerToListenTo("Princeton;COGEN;KEP");
        bridge.startObject();
    }

    @After
    public void stopBridge() throws Exception {
        bridge.stopObject();
    }

    /* a path consumer of the set point, after its first line (the tag database is loaded by then) */
    private Lines setpointLines() throws InterruptedException {
        Lines path = new Lines();
        bridge.submitPermanentHashKeyRequest(path, SETPOINT);
        // Waits up to 10 s for the first line, which later steps of the test rely on.
        assertNotNull(path.next("", 10000));
        return path;
    }

    /* a write refused with a "Tag Write Message" dialog showing the message; closes the dialog */
    private void refused(String name, String value, String message) throws Exception {
        // The write runs as a FutureTask on a new thread because it blocks until its dialog is
        // closed; get then reads the result with a 10 s limit.
        FutureTask<Boolean> write = new FutureTask<>(() -> bridge.syncWriteTag(name, value));
        new Thread(write).start();
        assertTrue(SwingLookup.waitFor(() -> SwingLookup.showing(JDialog.class, JOptionPane.class,
                p -> message.equals(p.getMessage())) != null, 10000));
        // Disposing the dialog on the event thread lets the blocked write return.
        EventQueue.invokeAndWait(SwingLookup.showing(JDialog.class, JOptionPane.class, p -> true)::dispose);
        assertFalse(write.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void testConsumersGetLegacyLines() throws Exception {
        Lines permanent = new Lines();
        Lines once = new Lines();
        Lines path = new Lines();
        bridge.submitPermanentRegExRequest(permanent, "Site\\.Cogen\\.i\\.GT1_MW = .*");
        bridge.submitOneTimeRegExRequest(once, "Site\\.Steam\\..*");
        bridge.submitPermanentHashKeyRequest(path, "Site.Cogen.o.HRSG1_Enable");
        assertEquals("Site.Cogen.i.GT1_MW = 11.8,FLOAT,GOOD", permanent.next("", 10000));
        // A permanent request is answered on every poll, so the same line comes twice; 10 s per
        // wait covers the 3 s poll interval.
        assertEquals("Site.Cogen.i.GT1_MW = 11.8,FLOAT,GOOD", permanent.next("", 10000));
        // Both polls have passed by now, so the one-time and path lines are already queued and a
        // zero wait suffices; the next zero-wait call checks that the one-time request was
        // answered only once.
        assertEquals("Site.Steam.i.Total_BLRS_pph = 41250.5,FLOAT,GOOD", once.next("", 0));
        assertNull(once.next("", 0));
        assertEquals("Site.Cogen.o.HRSG1_Enable = 1,BOOL,GOOD", path.next("", 0));
    }

    @Test
    public void testForceOPCDumpReplaysTheLastValues() throws Exception {
        setpointLines();
        Lines once = new Lines();
        bridge.submitOneTimeRegExRequest(once, "Site\\.Cogen\\.i\\.GT1_MW = .*");
        // The one-time request was registered after the last poll, so only the dump can answer it
        // within 1.5 s.
        bridge.forceOPCDump();
        // the next poll is 3 s away
        assertEquals("Site.Cogen.i.GT1_MW = 11.8,FLOAT,GOOD", once.next("", 1500));
    }

    @Test
    public void testProductionResumesAfterAStop() throws Exception {
        setpointLines();
        bridge.stopCommLoop();
        bridge.startCommLoop();
        // A second setpointLines after the restart shows that path requests are served again.
        setpointLines();
        // a requester without reg-exp requests
        new WebServiceEventProducer().removeRequest(new Lines(), ".*");
    }

    @Test
    public void testSignedInWriteShowsInTheNextPoll() throws Exception {
        Lines path = setpointLines();
        // Authenticate returns the user's level; this user and password give OPERATOR, which
        // permits the write.
        assertEquals(UserLevel.OPERATOR, bridge.Authenticate("operator", "secret"));
        try {
            assertTrue(bridge.syncWriteTag(SETPOINT, "12.5"));
            String line = path.next("", 10000);
            // Older set point lines from earlier polls are skipped until the written value
            // appears, each wait up to 10 s; null means it never came.
            while (line != null && !line.equals(SETPOINT + " = 12.5,FLOAT,GOOD")) {
                line = path.next("", 10000);
            }
            assertNotNull(line);
        } finally {
            // The set point is written back in finally, so later tests start from the earlier
            // value.
            bridge.syncWriteTag(SETPOINT, "12.0");
        }
    }

    @Test
    public void testUnknownNameIsRefused() throws Exception {
        setpointLines();
        // Signed in first, so the refusal comes from the unknown name and not from missing
        // credentials.
        bridge.Authenticate("operator", "secret");
        refused("No.Such.Tag", "1", "Write failed: tag name was not found!");
    }

    @Test
    public void testWriteBeforeSignInIsUnknownCredentials() throws Exception {
        setpointLines();
        // Without Authenticate the bridge has no credentials for the write, which gives this
        // message.
        refused(SETPOINT, "13.0", "Write failed: Unknown Credentials!");
    }
}
