package com.misara.io.api.keystore;

import com.misara.oauth.AuthenticationGateway;
import com.misara.oauth.Credentials;

import java.io.IOException;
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
 * API for Retrieving Orgs Keystore
 * 
 */
public class KeystoreAPI {

	private static KeystoreAPI instance;
	private static String apiEndpoint = "https://ws.example";
	private static String apiPath = "/wsapis/keystore/";
	
	private final HttpClient httpClient;

	/**
	 * Returns the shared keystore API instance.
	 */
	public static KeystoreAPI getInstance() {
		// Created on first use; every caller shares this one client and its pool.
		if (instance == null) {
			instance = new KeystoreAPI();
		}
		return instance;
	}

	/**
	 * Timeouts are in milliseconds: 10 s to connect, 30 s of silence on the socket, 12 s to wait
	 * for a pooled connection. The pool holds at most 2 connections per host and 4 in all.
	 * useSystemProperties lets the standard JVM proxy and TLS properties apply.
	 */
	private KeystoreAPI() {
		int conn_timeout = 10*1000;
		int socket_timeout = 30*1000;
		int conn_req_timeout = 12*1000;
		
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
	}

	/**
	 * Fetches the key for the specified flow field.
	 * 
	 * @param spec the flow field hierarchy
	 * @return the unique_id returned by the service
	 */
	public String getKeyFor(List<String> spec) throws Exception {
		// Each element of spec becomes one path segment, unescaped. For example, ["A","B"] gives
		// endpoint + "/wsapis/keystore/A/B". The bearer token is read again on every call.
		HttpUriRequest request = RequestBuilder.get()
                .setUri(apiEndpoint+apiPath+String.join("/", spec))
                .setHeader("Authorization", "Bearer "+
                				AuthenticationGateway.getAuthUserToken().getId_token())
                .build();
		Logger.getLogger(KeystoreAPI.class.getName()).info(request.getURI().toString());
		String responseData = processResponse(httpClient.execute(request));
		
		System.out.println("Raw: "+responseData);
		// The body must be a JSON object. The result is null when it has no "unique_id" key.
		Map json = (Map)JSON.parse(responseData);
		return (String)json.get("unique_id");
	}

	/**
	 * Returns the body text, or null when there is no entity. A status other than 200 and read
	 * errors throw.
	 */
	private static String processResponse(HttpResponse response) throws IOException {
		String result = null;
		int status = response.getStatusLine().getStatusCode();
		if (status != 200) {
			EntityUtils.consumeQuietly(response.getEntity());
			throw new IOException("Unexpected status code returned: " + status);
		}
		try{
			// get the body
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				result = EntityUtils.toString(entity);
			}

			// assumes entity is completely read
			EntityUtils.consumeQuietly(entity);
		} catch (IOException ex){
			Logger.getLogger(KeystoreAPI.class.getName()).log(Level.WARNING, null, ex);
			throw ex;
		}
		return result;
	}
	/**
	 * @param endpoint the service endpoint to set
	 */
	public static void setApiEndpoint(String endpoint) {
		// The URI is built per request, so changes apply to the next call. The endpoint has no
		// trailing slash because the path supplies it.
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

	public static void main(String[] args) {
		try {
			AuthenticationGateway.authenticateAsCurrent(
					new Credentials("demo.account@example.com", "<password>"));
			String result = KeystoreAPI.getInstance().getKeyFor(Arrays.asList("BMS", "HPW", "SIM"));
			System.out.println(result);
		} catch (Exception ex) {
			Logger.getLogger(KeystoreAPI.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

}
