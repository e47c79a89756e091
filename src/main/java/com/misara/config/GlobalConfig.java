package com.misara.config;

import java.util.Map;

/**
 * Settings every part of the application shares: its name, as sent to the services, and the
 * plant site it serves. An app config sets them under the keys "app_name" and "site_name".
 */
public class GlobalConfig {

    private static volatile String appName = "APP_NOT_SET";
    private static volatile String siteName = null;

    public static void processPayload(Map<String, String> payload) {
        if (payload.containsKey("app_name")) {
            appName = payload.get("app_name");
        }
        if (payload.containsKey("site_name")) {
            siteName = payload.get("site_name");
        }
    }

    public static String getAppName() {
        return appName;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    /**
     * The site name, or null when no config named one.
     */
    public static String getSiteName() {
        return siteName;
    }
}
