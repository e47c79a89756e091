package biz.misara.util;

import javax.swing.SwingUtilities;

public class ThreadUtils {

    /**
     * Runs the task on a new thread of the given name.
     */
    public static void invokeLater(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.start();
    }

    /**
     * Runs the task on the Swing event thread.
     */
    public static void invokeLaterOnEDT(Runnable task) {
        SwingUtilities.invokeLater(task);
    }
}
