package biz.misara.io.translators;

import java.util.regex.Pattern;

/**
 * Helpers for legacy data lines "path = value,type,quality" and the write replies
 * "# WRITE path: ACK" / "# WRITE path: NACK".
 */
public class CrossroadsBabelFish {

    private static final String SEPARATOR = " = ";

    /**
     * The head "path =" of a legacy line, the key consumers register under; null when the line
     * has no " = ".
     */
    public static String makeProductHashKey(String line) {
        int at = line.indexOf(SEPARATOR);
        if (at < 0) {
            return null;
        }
        return line.substring(0, at) + " =";
    }

    /**
     * A reg-exp that matches the whole reply line of the given action for the given path, for
     * example "# WRITE Plant.T1: ACK".
     */
    public static String makeResponseSpec(String action, String path) {
        return Pattern.quote("# " + action + " " + path + ": ") + "(ACK|NACK)";
    }
}
