/*
 * Hosts one HMICommManagerWeb strip in a JFrame for the whole class and drives its login as a user
 * would: press the toggle button, fill in the HMILogin dialog, press OK, then read the result from
 * the strip's labels, the refusal dialog and the audit table. The frame is built on the event
 * thread before the model is set and the strip is started; stopStrip stops the strip and disposes
 * the frame. Clicks that open modal dialogs are posted with invokeLater, so the test thread stays
 * free to poll for the dialog while the event thread blocks inside it.
 */
package com.misara.io.datafeed.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import biz.misara.beans.hmi.HMICommManager.HMILogin;

import com.misara.io.datafeed.SwingLookup;

import java.awt.EventQueue;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class HMICommManagerWebTest {

    private static HMICommManagerWeb strip;
    private static JFrame frame;

    @BeforeClass
    public static void startStrip() throws Exception {
        StandIns.start();
        strip = new HMICommManagerWeb();
        EventQueue.invokeAndWait(() -> {
            frame = new JFrame("host");
            frame.getContentPane().add(strip);
            frame.pack();
            frame.setVisible(true);
        });
        strip.set_Model(new DefaultComboBoxModel<>(new String[]{"Princeton;COGEN;KEP:Cogen"}));
        strip.startObject();
    }

    @AfterClass
    public static void stopStrip() throws Exception {
        strip.stopObject();
        EventQueue.invokeAndWait(frame::dispose);
    }

    private static boolean validation(String text) {
        // True when any JLabel in the strip has exactly this text; the strip's write state is read
        // from such labels.
        return SwingLookup.find(strip, JLabel.class, l -> text.equals(l.getText())) != null;
    }

    /* presses the strip's Login button and answers the login dialog */
    private static void login(String user, String password) throws Exception {
        // Takes the first JToggleButton found as the login button; invokeLater, not invokeAndWait,
        // because the click opens a modal dialog that would block the test thread.
        EventQueue.invokeLater(() -> SwingLookup.find(strip, JToggleButton.class, b -> true).doClick());
        assertTrue(SwingLookup.waitFor(() -> SwingLookup.showing(HMILogin.class, JTextField.class, f -> true) != null, 10000));
        // The dialog is looked up again after the wait, because waitFor returns only a boolean.
        HMILogin dialog = SwingLookup.showing(HMILogin.class, JTextField.class, f -> true);
        EventQueue.invokeAndWait(() -> {
            // The user field is the text field that is not a JPasswordField; JPasswordField
            // extends JTextField, so without this test the password field could match first.
            SwingLookup.find(dialog, JTextField.class, f -> !(f instanceof JPasswordField)).setText(user);
            SwingLookup.find(dialog, JPasswordField.class, f -> true).setText(password);
        });
        // OK is clicked asynchronously as well, because a failed login opens a modal refusal
        // dialog.
        EventQueue.invokeLater(() -> SwingLookup.find(dialog, JButton.class, b -> "OK".equals(b.getText())).doClick());
    }

    @Test
    public void testWrongPasswordLeavesWritingDisabledThenGoodLoginEnablesIt() throws Exception {
        login("operator", "wrong");
        assertTrue(SwingLookup.waitFor(() -> SwingLookup.showing(JDialog.class, JOptionPane.class,
                p -> "Username/Password Mismatch".equals(p.getMessage())) != null, 10000));
        // Any showing JDialog holding a JOptionPane is taken as the refusal, since its message was
        // already matched above.
        JDialog refusal = SwingLookup.showing(JDialog.class, JOptionPane.class, p -> true);
        EventQueue.invokeAndWait(refusal::dispose);
        assertTrue(validation("WRITE DISABLED"));

        login("operator", "secret");
        assertTrue(SwingLookup.waitFor(() -> validation("WRITE ENABLED"), 10000));
        assertNotNull(SwingLookup.find(strip, JLabel.class, l -> "operator logged in".equals(l.getText())));
        // The audit line is stored asynchronously, so its count is polled; exactly one success
        // line is expected, and the failed attempt earlier in this test left exactly one failure
        // line.
        assertTrue("audit line stored", SwingLookup.waitFor(() -> auditLines("operator logged in") == 1, 10000));
        assertEquals(1, auditLines("operator failed to log in"));
    }

    /* the audit lines the NQS stand-in stored */
    private static int auditLines(String message) {
        // Opens the in-memory H2 database named nqs, which other code in the same JVM can reach by
        // the same URL.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:nqs");
                PreparedStatement count = db.prepareStatement("SELECT COUNT(*) FROM PLANT_LOGS WHERE MESSAGE = ?")) {
            count.setString(1, message);
            try (ResultSet rs = count.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        } catch (SQLException ex) {
            // SQL failures are rethrown as an unchecked exception, so the helper can be called
            // inside the waitFor lambda.
            throw new IllegalStateException(ex);
        }
    }
}
