package com.misara.oauth;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.util.ajax.JSON;

/**
 * Signs users in at the sign-in service (OAuth password grant) and keeps the token of the
 * current user for the clients that call the services on the user's behalf.
 */
public class AuthenticationGateway {

    private static final Logger logger = Logger.getLogger(AuthenticationGateway.class.getName());

    private static String endpoint = "https://ws.example/oauth/token";
    private static volatile AuthToken currentToken = null;

    /**
     * Signs in and keeps the token as the current user's.
     *
     * @throws IOException when the service can't be reached or refuses the credentials
     */
    public static AuthToken authenticateAsCurrent(Credentials credentials) throws IOException {
        HttpPost post = new HttpPost(endpoint);
        post.setEntity(new UrlEncodedFormEntity(Arrays.<NameValuePair>asList(
                new BasicNameValuePair("grant_type", "password"),
                new BasicNameValuePair("username", credentials.getUser()),
                new BasicNameValuePair("password", credentials.getPassword()))));
        HttpClient client = HttpClients.createSystem();
        HttpResponse response = client.execute(post);
        String body = EntityUtils.toString(response.getEntity());
        int status = response.getStatusLine().getStatusCode();
        if (status != 200) {
            throw new IOException("sign-in refused (" + status + "): " + body);
        }
        Map json = (Map) JSON.parse(body);
        currentToken = new AuthToken((String) json.get("id_token"));
        logger.info("signed in as " + credentials.getUser());
        return currentToken;
    }

    /**
     * The current user's token.
     *
     * @throws IllegalStateException when nobody has signed in
     */
    public static AuthToken getAuthUserToken() {
        AuthToken token = currentToken;
        if (token == null) {
            throw new IllegalStateException("no user has signed in");
        }
        return token;
    }
}
