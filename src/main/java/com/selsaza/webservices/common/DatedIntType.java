/*
 * Pairs an int with a date. The number starts at 0 and the date at null until set, and setItemDate
 * stores the given calendar object itself.
 */
package com.selsaza.webservices.common;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A whole number on a date.
 */
public class DatedIntType {

    protected XMLGregorianCalendar itemDate;
    protected int value;

    public XMLGregorianCalendar getItemDate() {
        return itemDate;
    }

    public void setItemDate(XMLGregorianCalendar value) {
        this.itemDate = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
