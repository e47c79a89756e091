/*
 * Checks TagDBLookup.lookup, which maps a tag id and a ';'-separated source to a TagDBItem. A
 * repeated lookup returns the same instance, the same id under another source gives another alias,
 * and an unknown id gives null.
 */
package com.misara.io.api.tagdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.misara.oauth.AuthenticationGateway;
import com.misara.oauth.Credentials;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class TagDBLookupTest {

    @BeforeClass
    public static void signIn() throws Exception {
        StandIns.start();
        AuthenticationGateway.authenticateAsCurrent(new Credentials("demo.account@example.com", "<password>"));
    }

    @Test
    public void testLookupIsCachedPerSource() {
        TagDBItem first = TagDBLookup.getInstance().lookup(30, "Princeton;COGEN;KEP");
        assertEquals("Site.Steam.i.Total_BLRS_pph", first.getTag_alias());
        // Uses assertSame rather than assertEquals, so the second lookup must return the cached
        // object itself.
        assertSame(first, TagDBLookup.getInstance().lookup(30, "Princeton;COGEN;KEP"));
        // The same id 30 under a different source gives a different alias, so the results depend
        // on the source as well as the id.
        assertEquals("Site.Chiller.i.CH1_Supply_degF",
                TagDBLookup.getInstance().lookup(30, "Princeton;Master;DEP_SIM").getTag_alias());
    }

    @Test
    public void testMissGivesNull() {
        assertNull(TagDBLookup.getInstance().lookup(99, "BMS;HPW;SIM"));
    }
}
