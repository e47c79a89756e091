package com.misara.io.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Knows the base URL of each service host and the HTTP client used to reach it. Hosts are named
 * by an id; the null id is the default host. An app config section maps ids to URLs, with
 * "default" for the default host, e.g. {@code {"default": "http://localhost:8080"}}.
 */
public class URLServiceManager {

    public static final String DEFAULT_HOST_URL = "http://localhost:8080";
    private static final String DEFAULT_ID = "default";

    private static final Map<String, URLServiceManager> managers = new ConcurrentHashMap<>();

    static {
        managers.put(DEFAULT_ID, new URLServiceManager(DEFAULT_HOST_URL));
    }

    private final String hostURL;
    private final HttpClient httpClient = HttpClients.createSystem();

    private URLServiceManager(String hostURL) {
        this.hostURL = hostURL;
    }

    public static void processPayload(Map<String, String> payload) {
        payload.forEach((id, url) -> managers.put(id, new URLServiceManager(url)));
    }

    /**
     * The manager of the given host; null, or an id no config named, gives the default host.
     */
    public static URLServiceManager getManager(String hostID) {
        URLServiceManager manager = hostID == null ? null : managers.get(hostID);
        return manager != null ? manager : managers.get(DEFAULT_ID);
    }

    /**
     * The base URL, without a trailing "/"; service paths are appended to it.
     */
    public String getHostURL() {
        return hostURL;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }
}
