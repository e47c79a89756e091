package biz.misara.util;

/**
 * The operator signed in on this HMI, shared by all its screens.
 */
public class Security {

    private static volatile String globalUsername = "";
    private static volatile String globalPassword = "";

    public static void updateGlobalUsername(String username) {
        globalUsername = username;
    }

    public static void updateGlobalPassword(String password) {
        globalPassword = password;
    }
}
