/*
 * Turns a JSONBundle reply into a table keyed by row identifier, together with the TrendSpec it
 * was requested with. The constructor parses the bundle's bytes into a Map whose "data" entry maps
 * each row key to a list of raw cell values. The accessors read that map and convert cells to
 * Double, Integer or String as they go. Row keys, and timestamps parsed from them, are built
 * lazily and cached. requery() fetches fresh data through the shared DataExchange using the
 * session set by setSession and clears both caches.
 */
package com.misara.io.itrend;

import com.misara.io.itrend.thrift.Hints;
import com.misara.io.itrend.thrift.JSONBundle;
import com.misara.io.itrend.thrift.Pen;
import com.misara.io.itrend.thrift.SessionID;
import com.misara.io.itrend.thrift.TrendSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.thrift.TException;
import org.eclipse.jetty.util.ajax.JSON;

/**
 *  This class parses out the JSON String generated in response to a 
 *  trend bundle request
 */
public class JSONResponseHandler {
    
    private static Logger logger = Logger.getLogger(JSONResponseHandler.class.getName());
  
    /**
     * Top-level parsed JSON object, whose "data" entry holds the rows; requery() replaces it.
     */
    Map response = null;
    TrendSpec trendSpec = null;

    public JSONResponseHandler(JSONBundle bundle) {
        this.trendSpec = new TrendSpec(bundle.spec);
        try {
             response = (Map) JSON.parse(new InputStreamReader(new ByteArrayInputStream(bundle.json_data.array())));
             // JSON arrays parse as Object[]; the rows are read as lists
             if (response.get("data") != null) {
                 ((Map<Object, Object>) response.get("data")).replaceAll((k, row) -> Arrays.asList((Object[]) row));
             }
         }
         catch (IOException ex) {
             // On a read failure the error is logged and response stays null.
             logger.log(Level.SEVERE, "Parsing Failure", ex);
         }
     }

    public TrendSpec getTrendSpec() {
        return trendSpec;
    }
    
    
    public int recordCount() {
        return size();
    }
    
    public int size () {
         // Reports 0 when the reply has no "data" entry.
         return records() == null ? 0 : records().size();
    }
    
    @SuppressWarnings("unchecked")
    public Map<Object,List>  records() {
        return (Map) response.get("data");
    }
    
    /**
     * Looks up the row for key and converts the cell at offset; null cells stay null.
     */
    public Object  getValueAt(Object key, int offset) {
        List recordRow = records().get(key);
        Object rawValue = recordRow.get(offset);
        return rawValue == null ? null : convert2NativeDatatype(String.valueOf(rawValue));

    }
 
    /**
     * Strings that start with a sign, digit or dot count as numbers. With a dot they become
     * Double, e.g. "3.5" gives 3.5, and otherwise Integer, e.g. "42" gives 42. A failed parse,
     * such as "12abc" or "3000000000", is logged and the original string is returned.
     */
    private Object convert2NativeDatatype(String strValue) {
        Object value = strValue;
        if ( numberTest.matcher(strValue).matches() ) { //  Handle Numbers
                try {
                    if ( floatTest.matcher(strValue).matches() ) { // Double
                        value = Double.valueOf(strValue);
                    }
                    else {
                        value = Integer.valueOf(strValue); // No decimal place was given
                    }
                }
                 catch (Exception err) {
                    logger.log(Level.SEVERE, "convert2NativeDatatype Failure", err);
                }   
        } 
        return value;       
    }
    
    private static final Pattern numberTest = Pattern.compile("(\\+|-|\\d|\\.).*");
    private static final Pattern floatTest = Pattern.compile(".*\\..*");
    private static final Pattern YYYY_MM_DD_Test = Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\d");
    
    List<Date> timestampIdentifiers = null;
    /**
     * Built once from the row keys and cached until requery(); a key that does not parse as a date
     * is logged and skipped, so the list can be shorter than the row count.
     */
    public List getTimestamps() {
        if (timestampIdentifiers == null) {
            timestampIdentifiers = new ArrayList<>();
            for (Object key : records().keySet() ) {
                try {
                    timestampIdentifiers.add(toDate(String.valueOf(key)));
                } catch (ParseException ex) {
                    Logger.getLogger(JSONResponseHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return timestampIdentifiers;
    }
    List rowIdentifiers = null;
    public List getRowIdentifers() {
        if (rowIdentifiers == null) {
           // Snapshot of the keys in the map's iteration order, cached until requery().
           rowIdentifiers = Arrays.asList(records().keySet().toArray());
        }
        return rowIdentifiers;
    }
    
    SessionID session;

    /**
     * Picks the pattern from the key's shape: "2020-01-02" uses yyyy-MM-dd, "2020-01-02 13:45:00"
     * has its first ':' at index 13 (more than 10) and uses the spaced form, and anything else,
     * such as "20200102134500", uses the compact form.
     */
    private Date toDate(String timeStr) throws ParseException {
        SimpleDateFormat dformat = new SimpleDateFormat();
        if (YYYY_MM_DD_Test.matcher(timeStr).matches()) { //  Handle YYYY-MM-DD
            dformat.applyPattern("yyyy-MM-dd");
        }  else if ((timeStr.indexOf(':')) > 10) { //  Handle YYYY-MM-DD hh:mm:ss
            dformat.applyPattern("yyyy-MM-dd kk:mm:ss");
        }
        else { //  Handle YYYYMMDDhhmmss
            dformat.applyPattern("yyyyMMddkkmmss");
        }
        return dformat.parse(timeStr);
    }

    public List getColumnIdentifers() {
        List temp = new ArrayList(items());
        // Puts a "Timestamp" label first, so the list is one longer than the pen list.
        temp.add(0,"Timestamp");
        return temp;
    }

    public List<Pen> items() {
        return trendSpec.getPens();
    }
    
    /**
     * Converts column dataColumn of every row, in the map's iteration order, using the same rules
     * as getValueAt.
     */
    public List getDataFor(int dataColumn){
        List data = new ArrayList(this.recordCount());
        for (Map.Entry<Object, List> entry : this.records().entrySet()) {
            Object rawValue = entry.getValue().get(dataColumn);
            data.add(rawValue == null ? null : convert2NativeDatatype(String.valueOf(rawValue)));
        }   
        return data;     
    }
    
    /**
     * Needs setSession to have run first; only the data is replaced, the TrendSpec stays as it
     * was, and the caches are cleared so that they are rebuilt from the new rows.
     */
    public void requery() throws TException {
        DataExchange DX = DataExchange.getInstance();
         response = DX.getJSONBundle(session, trendSpec, new Hints()).response;
         timestampIdentifiers = null;
         rowIdentifiers = null;
    }

    /**
     * Package-private; DataExchange.getJSONBundle calls it on each handler it returns.
     */
    void setSession(SessionID session) {
       this.session = session;
    }

    
}
