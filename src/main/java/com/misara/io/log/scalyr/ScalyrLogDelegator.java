package com.misara.io.log.scalyr;

import com.misara.config.GlobalConfig;
import com.misara.tools.WhatsMy;
import com.scalyr.api.logs.Severity;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds structured log events and writes them to the application's log. No log service is
 * contacted.
 */
public class ScalyrLogDelegator {

    private static final Logger logger = Logger.getLogger(ScalyrLogDelegator.class.getName());

    /**
     * A new map of the fields every event carries: app, host and time, plus the source's class
     * when a source is given. Callers add their own fields to it.
     */
    public static Map common(Object source) {
        Map<String, Object> event = new HashMap<>();
        event.put("app", GlobalConfig.getAppName());
        event.put("host", WhatsMy.hostName());
        event.put("ts", System.currentTimeMillis());
        if (source != null) {
            event.put("src", source.getClass().getName());
        }
        return event;
    }

    public static void logNow(Severity severity, Map event) {
        logger.log(toLevel(severity), "{0}", event);
    }

    private static Level toLevel(Severity severity) {
        switch (severity) {
            case finest:
                return Level.FINEST;
            case finer:
                return Level.FINER;
            case fine:
                return Level.FINE;
            case info:
                return Level.INFO;
            case warning:
                return Level.WARNING;
            default:
                return Level.SEVERE;
        }
    }
}
