/*
 * Plain bean with a name and a nullable Float value, set through its setters and printed by
 * toString.
 */
package com.misara.io.nqs.helpers;

/**
 * Sample bean that BeanFill.main fills from a two-column result.
 */
public class TestBean {

    private String myname;
    private Float myvalue;

    public String getMyname() {
        return myname;
    }

    public void setMyname(String myname) {
        this.myname = myname;
    }

    public Float getMyvalue() {
        return myvalue;
    }

    public void setMyvalue(Float myvalue) {
        this.myvalue = myvalue;
    }

    @Override
    public String toString() {
        // A field that was never set prints as "null".
        return "TestBean{myname=" + myname + ", myvalue=" + myvalue + "}";
    }
}
