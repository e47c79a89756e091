/*
 * Signs in once for the class after StandIns.start(), then checks the key that KeystoreAPI returns
 * for a three-element path.
 */
package com.misara.io.api.keystore;

import static org.junit.Assert.assertEquals;

import com.misara.oauth.AuthenticationGateway;
import com.misara.oauth.Credentials;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class KeystoreAPITest {

    @BeforeClass
    public static void signIn() throws Exception {
        StandIns.start();
        // Stores the current token in AuthenticationGateway, which getAuthUserToken then returns;
        // this has to succeed before any test in the class runs.
        AuthenticationGateway.authenticateAsCurrent(new Credentials("demo.account@example.com", "<password>"));
    }

    @Test
    public void testKeyForPath() throws Exception {
        assertEquals("5b0e2c1d-8f3a-4c6e-9d27-1a4f6b8c3e90",
                KeystoreAPI.getInstance().getKeyFor(Arrays.asList("BMS", "HPW", "SIM")));
    }
}
