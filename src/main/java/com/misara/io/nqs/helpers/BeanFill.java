package com.misara.io.nqs.helpers;

import com.misara.io.nqs.thrift.ResultSet;
import com.misara.io.nqs.thrift.SQLTypes;
import com.misara.io.nqs.thrift.SingleRow;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A set of helper functions for parsing NQS results into java beans.
 *
 * general steps: - 1. get bean property descriptors - 2. setup mapping of
 * columns to properties - 3. for each row - 4. instantiate bean - 5. for each
 * query column - 6. find corrosponding property, if possible - 7. invoke bean
 * property setter
 */
public class BeanFill {

    protected static final int PROPERTY_NOT_FOUND = -1;
    protected static final String PROPERTY_NONSTRING_ISNULL = "null"; // as from Datahub NQS
    private static Logger logger = Logger.getLogger(BeanFill.class.getName());

    /**
     * generic Datahub NQS to Bean translator, for users that want maximum
     * control
     *
     * @param klass bean class object desired
     * @param <T> bean generic type ( T of Class<T> desired)
     * @param rs the NQS Result Set
     * @return the bean, filled in with query results
     * @throws NQSException if any casting or introspection errors occur
     */
    public static <T> T getInstance(Class<T> klass, ResultSet rs) throws NQSException {
        // we use 'getList' because it allows more flexible conversions
        List<T> list = getList(klass, rs);
        // An empty result set throws IndexOutOfBoundsException here, not NQSException; rows after
        // the first are still built, then dropped.
        return list.get(0);
    }

    /**
     * fills one bean per row of a NQS ResultSet.
     * basic operation is to use introspector to get BeanInfo (data about
     * data descriptors for a bean). we then match NQS result column names to
     * property names (ignoring case), and we convert each NQS result value
     * from its string form to a java object according to the column's NQS type
     * before passing it to the property's setter
     *
     * @param <T> Bean Class generic type (T desired)
     * @param klass bean class object desired
     * @param rs the NQS Result Set
     * @return the beans, filled in with query results
     * @throws NQSException if any casting or introspection errors occur
     */
    public static <T> List<T> getList(Class<T> klass, ResultSet rs) throws NQSException {
        try {
            List<T> result = new ArrayList<>(); // output
            // get bean info (property descriptors are what we iterate)
            BeanInfo bInfo = Introspector.getBeanInfo(klass);
            PropertyDescriptor[] propDescriptors = bInfo.getPropertyDescriptors();
            // map NQS result columns to descriptors, noting property set methods
            int[] propertyIndex = mapColumnsToProperties(rs, propDescriptors);

            // finally, go row-by-row in RS
            List<SingleRow> rows = rs.getRows();
            for (SingleRow singleRow : rows) {
                // The bean needs an accessible no-arg constructor; otherwise this throws and is
                // rethrown as NQSException below.
                T aBean = klass.newInstance();
                List<String> data = singleRow.getData();
                // Row data is indexed like the column names and types, so a row must not be longer
                // than the column list.
                for (int i = 0; i < data.size(); i++) {
                    String elem = data.get(i);
                    // Every value is converted, even in unmapped columns, so a bad number anywhere
                    // aborts the whole call through the IllegalArgumentException catch below.
                    Object value = castToType(elem, rs.getColumn_types().get(i));
                    if (propertyIndex[i] == PROPERTY_NOT_FOUND) {
                        /* strange...assume nothing to set for this one */
                    } else {
                        PropertyDescriptor prop = propDescriptors[propertyIndex[i]];
                        // set the value into the bean property
                        Method setter = prop.getWriteMethod();
                        try {
                            setter.invoke(aBean, value);
                        } catch (IllegalArgumentException argEx) {
                            logger.log(Level.SEVERE, "Error in getList()", argEx);
                            // ok ..we had an issue. tell us exactly what ...
                            logger.severe("FOR " + klass.getName() + "." + setter.getName()
                                    + "(" + data.get(i) + Arrays.asList(setter.getParameterTypes()) + ")"
                                    + " :: attribute#[" + i + "] " + rs.getColumns().get(i)
                                    + " :: "
                                    + " using-typeof: " + rs.getColumn_types().get(i)
                                    + " cast to " + (value == null ? "null" : value.getClass().getName())
                            );
                            logger.severe(String.valueOf(value));
                            throw argEx;
                        }
                    }

                }
                result.add(aBean);
            } // --end for each row
            return result;
        } catch (InstantiationException ex) {
            Logger.getLogger(BeanFill.class.getName()).log(Level.WARNING, null, ex);
            throw new NQSException(ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(BeanFill.class.getName()).log(Level.WARNING, null, ex);
            throw new NQSException(ex);
        } catch (IntrospectionException ex) {
            Logger.getLogger(BeanFill.class.getName()).log(Level.WARNING, null, ex);
            throw new NQSException(ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(BeanFill.class.getName()).log(Level.WARNING, null, ex);
            throw new NQSException(ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(BeanFill.class.getName()).log(Level.WARNING, null, ex);
            throw new NQSException(ex);
        }
    }

    /**
     * allow NQS SQL Types to be converted into Java typed objects
     *
     * @param value the NQS string value
     * @param type the NQS Type that represents this value
     * @return the java object formatted to the type given in NQS
     */
    private static Object castToType(String value, SQLTypes type) {
        // Matched in any case and for every type, including STRING, so a real text value "NULL"
        // also becomes null. A null value throws NullPointerException.
        if (0 == value.compareToIgnoreCase(BeanFill.PROPERTY_NONSTRING_ISNULL))
        {
            return null;
        }
        switch (type) {
            case STRING:
            case OTHER:  // and whatever the heck it might be =-p
                return value;
            case FLOAT:
                // For example, "7.5" becomes Float 7.5; non-numeric text throws
                // NumberFormatException.
                return Float.valueOf(value);
            case INT:
                return Integer.valueOf(value);
            case DATE:
                try {
                    // A new formatter is made per call because SimpleDateFormat instances must not
                    // be shared across threads. On parse failure the raw string is returned, which
                    // a Date setter then rejects.
                    return (new SimpleDateFormat("yyyy-MM-dd")).parse(value);
                } catch (ParseException ex) {
                    logger.log(Level.SEVERE, "Error in castToType()", ex);
                    return value; // errors gonna happen
                }
            case TIMESTAMP:
                try {
                    // The fraction is a fraction of a second, so ".5" is 500 ms.
                    return new java.util.Date(java.sql.Timestamp.valueOf(value).getTime());
                } catch (IllegalArgumentException ex) {
                    logger.log(Level.SEVERE, "Error in castToType()", ex);
                    return value; // errors gonna happen
                }
            default:
                // Any other type is logged and passed through as its string.
                logger.log(Level.SEVERE, "Uncaught Type:{0} for '{1}'", new Object[]{type, value});
                return value;
        }
    }

    /**
     * map NQS result column names to bean properties (case-insensitive name match)
     *
     * @param rs the NQS result set
     * @param props the beaninfo property descriptor objects for the bean
     */
    private static int[] mapColumnsToProperties(ResultSet rs, PropertyDescriptor[] props) throws NQSException {
        int cols = rs.getColumnsSize();
        int[] columnToProperty = new int[cols];
        // Columns with no matching property keep -1 and are skipped when filling beans.
        Arrays.fill(columnToProperty, PROPERTY_NOT_FOUND); // default

        // we look for columns that match a bean property by name
        for (int col = 0; col < cols; col++) {
            String columnName = rs.getColumns().get(col);
            // FUTURE: here we should consider naming conventions to detect any property+'name' [the value]
            String propertyName = columnName; // assume no transform required
            // look for a match
            for (int i = 0; i < props.length; i++) {
                // The first writable property matching in any case wins. Two columns with the same name map
                // to the same property, and the later column's value is set last.
                if (propertyName.equalsIgnoreCase(props[i].getName()) && props[i].getWriteMethod() != null) {
                    // this column is for this attribute
                    columnToProperty[col] = i;
                    break; // next column
                }
            }
        } // --end for each col
        return columnToProperty;
    }

    /* testing location */
    public static void main(String args[]) {
        /* setup sample table data */
        ResultSet rs = new ResultSet();
        // Columns map to TestBean properties by name in any case; "7.5" is converted to a Float
        // because its column type is FLOAT.
        rs.setColumns(Arrays.asList("myname", "myvalue"));
        rs.setColumn_types(Arrays.asList(SQLTypes.STRING, SQLTypes.FLOAT));
        List<SingleRow> data = new ArrayList<>();
        SingleRow aRow = new SingleRow(Arrays.asList("Hello", "7.5"));
        data.add(aRow);
        rs.setRows(data);
        /* test out beanfill */
        try {
            List<TestBean> result = BeanFill.getList(TestBean.class, rs);
            System.err.println("result = " + result.toString());
        } catch (NQSException ex) {
            logger.log(Level.SEVERE, "Error in testing", ex);
        }
    }
}
