/*
 * Signs in to DataExchange once, picks the pen group whose id is "boilers", and asks for the trend
 * of all its pens as a JSONResponseHandler shared by the tests. The tests check the record count,
 * column and row identifiers, timestamps and values, and that requery after narrowing the trend
 * spec's start time returns fewer records.
 */
package com.misara.io.itrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misara.io.itrend.thrift.Credentials;
import com.misara.io.itrend.thrift.Hints;
import com.misara.io.itrend.thrift.Pen;
import com.misara.io.itrend.thrift.PenGroup;
import com.misara.io.itrend.thrift.SessionID;
import com.misara.io.itrend.thrift.TrendSpec;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class DataExchangeTest {

    private static List<Pen> pens;
    private static JSONResponseHandler handler;

    /* signs in, finds the boilers group, and asks for the trend of all its pens */
    @BeforeClass
    public static void trendOfBoilers() throws Exception {
        StandIns.start();
        DataExchange dx = DataExchange.getInstance();
        SessionID sid = dx.authenticate(new Credentials("test.admin@mail.example", "PASSWORD_PLACEHOLDER", new Hints())).getSessionid();
        // If several groups share the id, the pens of the last one are kept.
        for (PenGroup group : dx.getAllPenGroups(sid)) {
            if (group.getGroup_id().equals("boilers")) {
                pens = dx.getPenBundle(sid, group).getPens();
            }
        }
        // The spec is sent with empty start and end strings; the tests expect three records back
        // for it.
        handler = dx.getJSONBundle(sid, new TrendSpec(pens, "", ""));
    }

    @Test
    public void testRecordsOfTheTrend() throws Exception {
        assertEquals(3, handler.recordCount());
        // The columns are a leading "Timestamp" followed by the pens themselves, in the order the
        // group lists them.
        assertEquals(Arrays.asList("Timestamp", pens.get(0), pens.get(1)), handler.getColumnIdentifers());
        assertEquals(3, handler.getTimestamps().size());
        assertTrue(handler.getTimestamps().contains(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 01:00:00")));
    }

    @Test
    public void testValuesOfTheTrend() throws Exception {
        // getValueAt takes a row identifier in the same text form and a pen index counted from
        // zero, excluding the Timestamp column.
        assertEquals(40890.5, handler.getValueAt("2026-12-01 01:00:00", 0));
        // getDataFor gives one pen's values in row order, so the row's index in getRowIdentifers
        // selects the same record.
        assertEquals(11.5, handler.getDataFor(1).get(handler.getRowIdentifers().indexOf("2026-12-01 01:00:00")));
    }

    @Test
    public void testRequeryGivesTheFreshAnswer() throws Exception {
        // A new handler on the same session keeps the shared one unaffected by the narrowing
        // below.
        JSONResponseHandler narrowed = DataExchange.getInstance().getJSONBundle(handler.session, new TrendSpec(pens, "", ""));
        assertEquals(3, narrowed.getTimestamps().size());
        narrowed.getTrendSpec().setStart_time("2026-12-01 01:00:00");
        // requery refetches with the handler's own, now changed, spec; a start time inside the
        // trend leaves two of the three records, and all three views must agree.
        narrowed.requery();
        assertEquals(2, narrowed.recordCount());
        assertEquals(2, narrowed.getTimestamps().size());
        assertEquals(2, narrowed.getRowIdentifers().size());
    }
}
