/*
 * Pairs a double with a date. The number starts at 0.0 and the date at null until set, and the
 * getters return the stored fields directly.
 */
package com.selsaza.webservices.common;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A number on a date.
 */
public class DatedDoubleType {

    protected XMLGregorianCalendar itemDate;
    protected double value;

    public XMLGregorianCalendar getItemDate() {
        return itemDate;
    }

    public void setItemDate(XMLGregorianCalendar value) {
        this.itemDate = value;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
