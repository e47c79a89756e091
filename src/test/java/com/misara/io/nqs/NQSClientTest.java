/*
 * Runs named statements through NQSClient and checks the results. A select with substitutions
 * gives typed columns and one row of text values; a null substitution map gives no rows but still
 * the columns; an update stores a row that is read back from the in-memory H2 table PLANT_LOGS; an
 * unknown statement name fails with a TException.
 */
package com.misara.io.nqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misara.io.nqs.thrift.ResultSet;
import com.misara.io.nqs.thrift.SQLTypes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandIns;

public class NQSClientTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @Test
    public void testSelectGivesTheNamedTag() throws Exception {
        // Substitutions map a placeholder name in the named statement to the text that replaces
        // it.
        Map<String, String> subs = new HashMap<>();
        subs.put("NAME", "Site.Steam.i.Total_BLRS_pph");
        ResultSet r = new NQSClient().runSelect("GETTAG", subs);
        assertEquals(1, r.getRowsSize());
        // Column types line up with column names by position, so the type is looked up by the
        // name's index.
        assertEquals(SQLTypes.INT, r.getColumn_types().get(r.getColumns().indexOf("TAG_ID")));
        // Every cell comes back as text, numbers included, in column order.
        assertEquals(Arrays.asList("Princeton;COGEN;KEP", "30", "Site.Steam.i.Total_BLRS_pph", "FLOAT", "pph", "41250.5"),
                r.getRows().get(0).getData());
    }

    @Test
    public void testNullArgumentsAreSentAsNoSubstitutions() throws Exception {
        ResultSet r = new NQSClient().runSelect("GETTAG", null);
        assertEquals(0, r.getRowsSize());
        assertTrue(r.getColumns().contains("ALIAS"));
    }

    @Test
    public void testUpdateStoresTheAuditLine() throws Exception {
        // nanoTime makes the message unique, so rows from earlier tests or runs cannot match.
        String message = "operator logged in " + System.nanoTime();
        Map<String, String> subs = new HashMap<>();
        subs.put("_STRING_", message);
        new NQSClient(null).runUpdate("HMI_LOGIN_INTO_PLANT_LOGS_STMT", subs);
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:nqs");
                PreparedStatement read = db.prepareStatement("SELECT SITE_NAME FROM PLANT_LOGS WHERE MESSAGE = ?")) {
            read.setString(1, message);
            // Only the presence of the row is checked, not its site name.
            java.sql.ResultSet rows = read.executeQuery();
            assertTrue(rows.next());
        }
    }

    @Test(expected = TException.class)
    public void testUnknownStatementIsAnError() throws Exception {
        new NQSClient().runSelect("NO_SUCH_STATEMENT", new HashMap<>());
    }
}
