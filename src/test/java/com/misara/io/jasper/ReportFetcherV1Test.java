/*
 * Queries a report's input controls through ReportFetcherV1, passing the report user and password
 * as system properties and the report path and request name as options. The test checks that the
 * answer is a nested map of controls and their options, or an UncheckedIOException when the
 * password is refused.
 */
package com.misara.io.jasper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.misara.io.jasper.ReportFetcherV1.OPTIONS;

import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class ReportFetcherV1Test {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    private static Map queryControls(String password) {
        // System properties are global to the JVM, so each call sets both properties again before
        // fetching.
        System.setProperty(ReportFetcherV1.REPORT_USER_KEY, "<REPORT_USER>");
        System.setProperty(ReportFetcherV1.REPORT_PASSWD_KEY, password);
        Map<OPTIONS, String> opts = new HashMap<>();
        opts.put(OPTIONS.PATH, "/reports/ClientA/reports/Chiller_Report");
        opts.put(OPTIONS.NAME, "inputControls/values/");
        return new ReportFetcherV1().queryInputControls(opts);
    }

    @Test
    public void testInputControls() {
        // The parsed answer nests arrays of maps: inputControlState is an Object[] of controls,
        // each with an id and an options array whose entries carry a value.
        Map first = (Map) ((Object[]) queryControls("<REPORT_PASSWORD>").get("inputControlState"))[0];
        assertEquals("Chiller", first.get("id"));
        assertArrayEquals(new Object[] {"CH1", "CH2"},
                Arrays.stream((Object[]) first.get("options")).map(o -> ((Map) o).get("value")).toArray());
    }

    /** the server's 401 answer is an error, not a report */
    @Test(expected = UncheckedIOException.class)
    public void testRefusedSessionIsRefused() {
        queryControls("wrong");
    }
}
