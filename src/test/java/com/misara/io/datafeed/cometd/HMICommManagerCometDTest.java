/*
 * Signs a user in once, then starts a CometD communication strip on a one-entry model and checks,
 * by walking its Swing components, that it shows the user's display name, that its subscriptions
 * become ready and that a "Streaming" status label appears. The strip is stopped in finally, so a
 * failed assertion still ends its connection.
 */
package com.misara.io.datafeed.cometd;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.misara.io.datafeed.SwingLookup;
import com.misara.oauth.AuthenticationGateway;
import com.misara.oauth.Credentials;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class HMICommManagerCometDTest {

    @BeforeClass
    public static void startServices() throws Exception {
        StandIns.start();
        AuthenticationGateway.authenticateAsCurrent(new Credentials("demo.user@sample.example", "PASSWORD_PLACEHOLDER"));
    }

    @Test
    public void testStripSubscribesAndShowsStreaming() throws Exception {
        HMICommManagerCometD strip = new HMICommManagerCometD();
        strip.set_Model(new DefaultComboBoxModel<>(new String[]{"BMS:HPW:SIM@Hot Water"}));
        strip.startObject();
        try {
            assertNotNull("signed-in user shown",
                    SwingLookup.find(strip, JLabel.class, l -> "Demo User".equals(l.getText())));
            // Both waits poll every 100 ms for up to 20 s, because subscribing and the first
            // streamed data happen off the test thread.
            assertTrue("subscribed", SwingLookup.waitFor(strip::subscriptionsReady, 20000));
            assertTrue("streaming", SwingLookup.waitFor(
                    () -> SwingLookup.find(strip, JLabel.class, l -> "Streaming".equals(l.getText())) != null, 20000));
        } finally {
            strip.stopObject();
        }
    }
}
