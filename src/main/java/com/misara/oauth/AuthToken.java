package com.misara.oauth;

/**
 * The tokens a sign-in issued. The id token is sent as the bearer token to the services.
 */
public class AuthToken {

    private final String id_token;

    public AuthToken(String id_token) {
        this.id_token = id_token;
    }

    public String getId_token() {
        return id_token;
    }

    public JWT toJWT() {
        return new JWT(id_token);
    }
}
