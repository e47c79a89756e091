package biz.misara.util;

/**
 * Console messages tagged with the class of the object that prints them.
 */
public class Debug {

    public static void infoPrint(Object source, String message) {
        System.out.println("[" + source.getClass().getSimpleName() + "]: " + message);
    }

    public static void errPrint(Object source, String message) {
        System.err.println("[" + source.getClass().getSimpleName() + "]: " + message);
    }
}
