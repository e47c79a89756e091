package com.misara.io.datafeed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Finds the components of a live Swing window, for tests that drive it as a user would.
 */
public class SwingLookup {

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first showing window of the type that holds a matching component, or null.
     */
    public static <W extends Window, T extends Component> W showing(Class<W> window, Class<T> type, Predicate<T> test) {
        for (Window w : Window.getWindows()) {
            if (window.isInstance(w) && w.isShowing() && find(w, type, test) != null) {
                return window.cast(w);
            }
        }
        return null;
    }

    /**
     * Waits up to the given time for the condition; returns its last value.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }
}
