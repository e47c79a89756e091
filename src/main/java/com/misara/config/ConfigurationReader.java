package com.misara.config;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Reads an app config: a JSON object whose keys are class names and whose values are objects of
 * settings. Each section is handed, as a map of strings, to the static
 * {@code processPayload(Map<String, String>)} of the class it names, e.g.
 * {@code {"com.misara.io.datafeed.cometd.CometDClient": {"endpoint": "http://..."}}}.
 */
public class ConfigurationReader {

    private static final Logger logger = Logger.getLogger(ConfigurationReader.class.getName());

    /**
     * Errors are logged, not thrown: a section that fails leaves the others applied. The reader is
     * closed once read.
     */
    public static void processConfigurationFile(Reader reader) {
        Map config;
        try (Reader in = reader) {
            config = (Map) JSON.parse(in);
        } catch (IOException | RuntimeException ex) {
            logger.log(Level.SEVERE, "app config could not be read", ex);
            return;
        }
        for (Object entry : config.entrySet()) {
            Map.Entry section = (Map.Entry) entry;
            String className = String.valueOf(section.getKey());
            try {
                Map<String, String> payload = new LinkedHashMap<>();
                ((Map<?, ?>) section.getValue()).forEach((k, v) -> payload.put(String.valueOf(k), String.valueOf(v)));
                Method target = Class.forName(className).getMethod("processPayload", Map.class);
                target.invoke(null, payload);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "app config section " + className + " was not applied", ex);
            }
        }
    }
}
