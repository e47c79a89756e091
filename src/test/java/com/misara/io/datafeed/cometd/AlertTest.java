/*
 * Drives Alert windows on the Swing event thread and checks that live alerts stack down the right
 * edge of the screen, that a closed alert frees its row for the next one, and that an alert fades
 * to transparent and is disposed after its delay. Each alert is created inside invokeAndWait.
 * Every check of later placement or disposal polls through SwingLookup.waitFor, because the window
 * system and the alert's timers act on their own schedule.
 */
package com.misara.io.datafeed.cometd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.misara.io.datafeed.SwingLookup;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;

import org.junit.Test;

public class AlertTest {

    /**
     * Builds the alert on the event thread and hands it back through an AtomicReference, since
     * invokeAndWait returns nothing; the message text is derived from the label.
     */
    private static Alert show(String label, int delay) throws Exception {
        AtomicReference<Alert> alert = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> alert.set(Alert.showAlert(label, "message of " + label, delay)));
        return alert.get();
    }

    /**
     * The close control is the first JButton with text "X" in a depth-first search of the
     * container; if there is none the result is null and the caller's doClick throws.
     */
    private static JButton closeButton(Container container) {
        return SwingLookup.find(container, JButton.class, b -> "X".equals(b.getText()));
    }

    @Test
    public void testLiveAlertsStackAndAClosedOneLeavesTheStack() throws Exception {
        Alert first = show("first", 60000);
        Alert second = show("second", 60000);
        int height = first.getHeight();
        // Expected x of every stacked alert: screen width minus alert width minus a 30 pixel
        // margin; for a 1920 wide screen and a 300 wide alert that is 1590.
        int right = Toolkit.getDefaultToolkit().getScreenSize().width - (first.getWidth() + 30);
        // The window system may report a window's first, centred placement for a moment.
        assertTrue(SwingLookup.waitFor(() -> first.getX() == right && second.getX() == right
                && second.getY() == first.getY() + height, 5000));

        EventQueue.invokeAndWait(() -> closeButton(first.getContentPane()).doClick());
        // invokeAndWait has returned after the click, so the window must already be disposed, not
        // merely hidden.
        assertFalse(first.isDisplayable());
        Alert third = show("third", 60000);
        // below the live second alert, not on its row
        assertTrue(SwingLookup.waitFor(() -> third.getX() == right && third.getY() == second.getY() + height, 5000));

        // Closes the remaining alerts so their windows and timers do not outlive the test.
        EventQueue.invokeAndWait(() -> {
            closeButton(second.getContentPane()).doClick();
            closeButton(third.getContentPane()).doClick();
        });
    }

    @Test
    public void testAlertFadesInThenOutAfterItsDelay() throws Exception {
        // A 300 ms delay keeps the full show, wait and fade cycle short; visibility is checked at
        // once, before any fade-out.
        Alert alert = show("short", 300);
        assertTrue(alert.isVisible());
        assertTrue("the alert is gone after its delay and the fade",
                SwingLookup.waitFor(() -> !alert.isDisplayable(), 10000));
        // A tolerance of 0.06 allows for the last fade step not landing exactly on zero.
        assertEquals(0.0f, alert.getAlpha(), 0.06f);

        // a closed alert's dismissal timer no longer fades it
        Alert closed = show("closed", 1000);
        // Lets part of the 1000 ms delay pass, so the dismissal timer is still pending when the
        // alert is closed.
        Thread.sleep(300);
        EventQueue.invokeAndWait(() -> closeButton(closed.getContentPane()).doClick());
        float alpha = closed.getAlpha();
        // Waits past the original delay with margin; any further fade step would change alpha, so
        // it must stay exactly equal.
        Thread.sleep(1500);
        assertEquals(alpha, closed.getAlpha(), 0.0f);
    }
}
