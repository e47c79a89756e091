/*
 * Checks that ConfigurationReader hands each JSON section to the processPayload of the class it
 * names, and that CometDClient keeps its endpoint when it is given one that is not a URL. The
 * endpoint is read back by reflection from CometDClient's static field cometd_endpoint.
 */
package com.misara.config;

import static org.junit.Assert.assertEquals;

import com.misara.io.datafeed.cometd.CometDClient;

import java.io.StringReader;
import java.lang.reflect.Field;

import org.junit.Test;

public class ConfigurationReaderTest {

    private static String cometdEndpoint() throws Exception {
        Field endpoint = CometDClient.class.getDeclaredField("cometd_endpoint");
        endpoint.setAccessible(true);
        return (String) endpoint.get(null);
    }

    @Test
    public void testSectionsReachTheClassesTheyName() throws Exception {
        // The section naming a class that does not exist must not stop the two valid sections from
        // being applied; the three assertions check both of them.
        ConfigurationReader.processConfigurationFile(new StringReader(
                "{\"com.misara.io.datafeed.cometd.CometDClient\": {\"endpoint\": \"http://localhost:9090/TagEventGateway/gw\"},"
                + " \"no.such.Class\": {\"a\": \"b\"},"
                + " \"com.misara.config.GlobalConfig\": {\"app_name\": \"hmi-test\", \"site_name\": \"Princeton\"}}"));
        assertEquals("http://localhost:9090/TagEventGateway/gw", cometdEndpoint());
        assertEquals("hmi-test", GlobalConfig.getAppName());
        assertEquals("Princeton", GlobalConfig.getSiteName());
    }

    @Test
    public void testBadEndpointKeepsTheOldOne() throws Exception {
        // Sets a known endpoint first, so the assertion does not depend on what the other test
        // left behind.
        CometDClient.setEndPoint("http://localhost:8080/TagEventGateway/gw");
        CometDClient.processPayload(java.util.Collections.singletonMap("endpoint", "not a url"));
        assertEquals("http://localhost:8080/TagEventGateway/gw", cometdEndpoint());
    }
}
