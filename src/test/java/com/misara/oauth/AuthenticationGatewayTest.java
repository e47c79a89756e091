package com.misara.oauth;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class AuthenticationGatewayTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void testWrongPasswordIsRefusedAndKeepsTheCurrentToken() throws Exception {
        AuthToken current = AuthenticationGateway.authenticateAsCurrent(
                new Credentials("demo.account@example.com", "<password>"));
        try {
            AuthenticationGateway.authenticateAsCurrent(new Credentials("demo.account@example.com", "wrong"));
            fail("a wrong password was accepted");
        } catch (IOException expected) {
        }
        assertSame(current, AuthenticationGateway.getAuthUserToken());
    }
}
