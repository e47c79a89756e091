/*
 * Fetches tag definitions from a remote tag service over HTTPS and turns the JSON reply into
 * TagDBItem objects. One lazily created instance holds a pooled HTTP client, while the endpoint
 * and path live in static fields, so setApiEndpoint and setApiPath affect the next request.
 * getTagsFor builds one GET covering all sources, with a bearer token from AuthenticationGateway,
 * passes the response through processResponse, then walks the outer data array and hands each
 * source entry to processSingleSource. The caller must already be authenticated, because the token
 * is read each time a request is built.
 */
package com.misara.io.api.tagdb;

import com.misara.oauth.AuthenticationGateway;
import com.misara.oauth.Credentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.util.ajax.JSON;

/**
 * General API for retrieving TagDB values
 *
 */
public class TagDBAPI {

	private static TagDBAPI instance;
	private static String apiEndpoint = "https://api.example";
	private static String apiPath = "/tagdb/api/v1/tagmaps";
	/**
	 * System property key; if it is present with any value when the instance is built, the logger
	 * is raised to ALL so the fine-level raw body log in getTagsFor can appear.
	 */
	public static final String verboseLogging = "TagDBAPI.verbose";
	private static final Logger logger = Logger.getLogger(TagDBAPI.class.getName());

	private HttpClient httpClient;

	/**
	 * General API accessor to fetch TagDB information
	 */
	public static TagDBAPI getInstance() {
		// Created on the first call; later calls return the same object, whose HTTP client is
		// reused by every request.
		if (instance == null) {
			instance = new TagDBAPI();
		}
		return instance;
	}

	/**
	 * @param endpoint the service endpoint to set
	 */
	public static void setApiEndpoint(String endpoint) {
		// Read each time a request URI is built, so a change applies to the next call without
		// recreating the instance.
		apiEndpoint = endpoint;
	}

	/**
	 * @return the service endpoint
	 */
	public static String getApiEndpoint() {
		return apiEndpoint;
	}

	/**
	 * @param path the service apiPath to set
	 */
	public static void setApiPath(String path) {
		apiPath = path;
	}

	/**
	 * @return the service apiPath
	 */
	public static String getApiPath() {
		return apiPath;
	}

	private TagDBAPI() {
		int conn_timeout = 10*1000;
		int socket_timeout = 30*1000;
		int conn_req_timeout = 12*1000;

		// The pool allows two connections per host and four in all; connecting waits up to 10 s,
		// socket reads 30 s, and waiting for a pooled connection 12 s. useSystemProperties lets
		// JVM proxy and TLS settings apply.
		httpClient = HttpClientBuilder.create()
				.setMaxConnPerRoute(2)
				.setMaxConnTotal(4)
				.setDefaultRequestConfig(RequestConfig.custom()
						.setConnectTimeout(conn_timeout)
						.setSocketTimeout(socket_timeout)
						.setConnectionRequestTimeout(conn_req_timeout)
						.build())
				.setSSLSocketFactory(SSLConnectionSocketFactory.getSocketFactory())
				.useSystemProperties().build();

		if (System.getProperties().containsKey(verboseLogging)) {
			logger.setLevel(Level.ALL);
		}
	}

	/**
	 * Any status other than exactly 200, including other 2xx codes, releases the body and throws.
	 * Body read errors are logged and rethrown.
	 */
	private static String processResponse(final HttpResponse response) throws IOException{
		String result = null;

        int status = response.getStatusLine().getStatusCode();
        if (status != 200) {
			logger.severe("response != 200 (" + status + ")");
			EntityUtils.consumeQuietly(response.getEntity());
			throw new IOException("Unexpected status code returned: "+status);
        }

		// Reading the body to a string and then consuming it lets the connection go back to the
		// pool; with no entity the result stays null.
		try{
			// get the body
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				result = EntityUtils.toString(entity);
			}

			// assumes entity is completely read
			EntityUtils.consumeQuietly(entity);
		} catch (IOException ex){
			logger.severe(ex.toString());
			throw ex;
		}
		return result;
	}

	/**
	 * Fetches ALL Tag Data for the specified source(s).
	 *
	 * @param sources the source specifications
	 * @return List of TagDBItem
	 */
	public List<TagDBItem> getTagsFor(List<String> sources) throws Exception {
		List<TagDBItem> result = new ArrayList<>();

		// Taken before the request, so the logged total covers network and parsing and can be set
		// against the server-reported ms field.
		long startTime = System.currentTimeMillis();
		// source ids are sent with ';' in place of ':'
		logger.info("getting sources: "+apiEndpoint + apiPath+"?source_ids="+String.join(",", sources).replaceAll(":", ";"));
		// Sources are comma-joined after the replacement, so the list A:B, C is sent as
		// source_ids=A;B,C.
		HttpUriRequest request = RequestBuilder.get()
                .setUri(apiEndpoint + apiPath + "?source_ids=" + String.join(",", sources).replaceAll(":", ";"))
                .setHeader("Authorization", "Bearer "+ AuthenticationGateway.getAuthUserToken().getId_token())
                .build();
		String responseData = processResponse(httpClient.execute(request));
		logger.fine("getTagsFor Raw: "+responseData);

		Map json = (Map)JSON.parse(responseData);
		Double time_ms = (Double)json.get("ms");
		long endTime = System.currentTimeMillis();
		long elapsedTime = endTime - startTime;
		logger.info("Completed tagdb call in [server/total] "+
				time_ms + "/" + elapsedTime + " millis.");

		// The reply's data field is an array with one map per source; each is expanded into the
		// single result list in response order.
		Object[] payload = (Object[])json.get("data");
		for (Object one_source : payload) {
			Map<String, Object> source_tags = (Map)one_source;
			List<TagDBItem> tags = processSingleSource(source_tags);
			result.addAll(tags);
		}

		return result;
	}

	/**
	 * Each row of a source's inner data array becomes one TagDBItem that shares that source's id.
	 */
	private List<TagDBItem> processSingleSource(Map<String, Object> root) {
        List<TagDBItem> result = new ArrayList<>();

        String source_id = (String)root.get("source_id");

		Object[] payload = (Object[])root.get("data");
		for (Object row : payload) {
            Map<String, Object> one_tag = (Map)row;
			// The id arrives in ';' form and is turned back to ':' form, so a source id of A;B
			// gives tag_source A:B on each item.
			TagDBItem tagDef = new TagDBItem(source_id.replaceAll(";", ":"), one_tag);
			result.add(tagDef);
        }

        return result;
    }

	public static void main(String[] args) {
		try {
			AuthenticationGateway.authenticateAsCurrent(
					new Credentials("demo.account@example.com", "<password>"));
			List<TagDBItem> result = TagDBAPI.getInstance().
					getTagsFor(Arrays.asList("Princeton;COGEN;KEP"));
			for (TagDBItem tagDBItem : result) {
				System.out.println(tagDBItem);
			}
		} catch (Exception ex) {
			logger.severe(ex.toString());
		}
	}

}
