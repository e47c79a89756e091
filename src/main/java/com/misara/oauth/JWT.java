/*
 * Decodes the claims from the token's middle part once, at construction, and turns them into a
 * User on request.
 */
package com.misara.oauth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * The claims of a JSON Web Token (header.payload.signature, each part base64url).
 */
public class JWT {

    private final Map claims;

    public JWT(String token) {
        // split takes a regex, so the dot is escaped. A token with fewer than two parts fails
        // here, before any decoding.
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("not a JWT");
        }
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        claims = (Map) JSON.parse(payload);
    }

    public User toUser() {
        // A missing claim gives a null name or nickname, and a claim that is not a string fails
        // the cast.
        return new User((String) claims.get("name"), (String) claims.get("nickname"));
    }
}
