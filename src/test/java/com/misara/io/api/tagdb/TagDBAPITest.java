/*
 * Signs in once, then checks what TagDBAPI.getTagsFor returns for a list of sources, and how it
 * fails with a token the sign-in service never issued. The request writes source names with ':' or
 * ';' separators, while the returned items report the ':' form, as the assertions on items 0 and 6
 * show.
 */
package com.misara.io.api.tagdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.misara.oauth.AuthToken;
import com.misara.oauth.AuthenticationGateway;
import com.misara.oauth.Credentials;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class TagDBAPITest {

    @BeforeClass
    public static void signIn() throws Exception {
        StandIns.start();
        AuthenticationGateway.authenticateAsCurrent(new Credentials("demo.account@example.com", "<password>"));
    }

    @Test
    public void testTagsOfTwoSourcesInResponseOrder() throws Exception {
        // Two sources give seven items in all. Index 0 belongs to the first source and index 6 to
        // the second, matching the order of the request.
        List<TagDBItem> tags = TagDBAPI.getInstance().getTagsFor(Arrays.asList("Princeton:COGEN:KEP", "BMS;HPW;SIM"));
        assertEquals(7, tags.size());
        assertEquals("Princeton:COGEN:KEP", tags.get(0).getTag_source());
        assertEquals(30, tags.get(0).getTag_id());
        assertEquals("Site.Steam.i.Total_BLRS_pph", tags.get(0).getTag_alias());
        assertEquals("BMS:HPW:SIM", tags.get(6).getTag_source());
        assertEquals("BMS.HPW.o.Pump1_Start", tags.get(6).getTag_alias());
    }

    /** more refusals than the pool has connections: each one is answered, none waits for a connection */
    @Test
    public void testTokenNeverIssuedThrows() throws Exception {
        Field current = AuthenticationGateway.class.getDeclaredField("currentToken");
        current.setAccessible(true);
        // Replaces the current token by reflection, so every request carries a token that the
        // service answers with 401.
        current.set(null, new AuthToken("never.issued.token"));
        try {
            // Each of the three calls must fail with the same IOException message.
            for (int i = 0; i < 3; i++) {
                try {
                    TagDBAPI.getInstance().getTagsFor(Arrays.asList("BMS;HPW;SIM"));
                    fail();
                } catch (IOException expected) {
                    assertEquals("Unexpected status code returned: 401", expected.getMessage());
                }
            }
        } finally {
            // Signs in again, so the other tests in the class get a valid current token.
            signIn();
        }
    }
}
