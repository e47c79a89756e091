/*
 * Checks how BeanFill turns a Thrift ResultSet of text cells into JavaBeans. Each column is
 * matched to a bean property and its text is converted by the column's SQLTypes entry; null in
 * either case gives a null property; columns with no writable property are skipped. getInstance
 * keeps only the first row, and one bad number fails the whole call with NQSException.
 */
package com.misara.io.nqs.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.misara.io.nqs.thrift.ResultSet;
import com.misara.io.nqs.thrift.SQLTypes;
import com.misara.io.nqs.thrift.SingleRow;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class BeanFillTest {

    /**
     * Every property uses a boxed type so a null cell can be stored; the class is public and
     * static with a no-argument constructor, as reflective instantiation needs.
     */
    public static class Reading {
        private String name;
        private Float value;
        private Integer count;
        private Date day;
        private Date stamp;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Float getValue() { return value; }
        public void setValue(Float value) { this.value = value; }
        public Integer getCount() { return count; }
        public void setCount(Integer count) { this.count = count; }
        public Date getDay() { return day; }
        public void setDay(Date day) { this.day = day; }
        public Date getStamp() { return stamp; }
        public void setStamp(Date stamp) { this.stamp = stamp; }
    }

    private static ResultSet readings(SingleRow... rows) {
        ResultSet rs = new ResultSet();
        // Column names differ in case from the property names, so matching must ignore case; the
        // last column has no property at all.
        rs.setColumns(Arrays.asList("NAME", "value", "Count", "day", "stamp", "no_such_property"));
        // One type per column, matched by position.
        rs.setColumn_types(Arrays.asList(SQLTypes.STRING, SQLTypes.FLOAT, SQLTypes.INT,
                SQLTypes.DATE, SQLTypes.TIMESTAMP, SQLTypes.OTHER));
        rs.setRows(Arrays.asList(rows));
        return rs;
    }

    @Test
    public void testEveryTypeIsConvertedAndUnknownColumnsSkipped() throws Exception {
        List<Reading> beans = BeanFill.getList(Reading.class, readings(
                new SingleRow(Arrays.asList("boiler", "41.5", "3", "2026-12-01", "2026-12-01 10:15:30.5", "x")),
                new SingleRow(Arrays.asList("chiller", "null", "NULL", "null", "null", "y"))));
        Reading first = beans.get(0);
        assertEquals("boiler", first.getName());
        assertEquals(Float.valueOf(41.5f), first.getValue());
        assertEquals(Integer.valueOf(3), first.getCount());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-01"), first.getDay());
        // The timestamp keeps its fraction: ".5" is read as 500 milliseconds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse("2026-12-01 10:15:30.500"), first.getStamp());

        Reading second = beans.get(1);
        assertEquals("chiller", second.getName());
        assertNull(second.getValue());
        assertNull(second.getCount());
        assertNull(second.getDay());
        assertNull(second.getStamp());
    }

    @Test
    public void testGetInstanceGivesTheFirstRow() throws Exception {
        Reading one = BeanFill.getInstance(Reading.class, readings(
                new SingleRow(Arrays.asList("first", "1.0", "1", "2026-01-02", "2026-01-02 00:00:00.0", "z")),
                new SingleRow(Arrays.asList("second", "2.0", "2", "2026-01-03", "2026-01-03 00:00:00.0", "z"))));
        assertEquals("first", one.getName());
        assertEquals(Float.valueOf(1.0f), one.getValue());
        assertEquals(Integer.valueOf(1), one.getCount());
    }

    /** "class" names the read-only property every bean has */
    @Test
    public void testReadOnlyPropertyIsSkipped() throws Exception {
        ResultSet rs = new ResultSet();
        rs.setColumns(Arrays.asList("name", "class"));
        rs.setColumn_types(Arrays.asList(SQLTypes.STRING, SQLTypes.STRING));
        rs.setRows(Arrays.asList(new SingleRow(Arrays.asList("boiler", "steam"))));
        // The "class" column is skipped without failing the call, and name is still filled.
        assertEquals("boiler", BeanFill.getInstance(Reading.class, rs).getName());
    }

    @Test(expected = NQSException.class)
    public void testBadNumberFailsTheWholeCall() throws Exception {
        // A FLOAT cell that does not parse makes the call throw instead of leaving the property
        // null.
        BeanFill.getList(Reading.class, readings(
                new SingleRow(Arrays.asList("bad", "not-a-number", "1", "2026-01-02", "2026-01-02 00:00:00.0", "z"))));
    }
}
