/*
 * Pairs a string with a date. Both fields start null, and each setter stores the reference it
 * receives, so a null argument clears the field.
 */
package com.selsaza.webservices.common;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A text on a date.
 */
public class DatedStringType {

    protected XMLGregorianCalendar itemDate;
    protected String value;

    public XMLGregorianCalendar getItemDate() {
        return itemDate;
    }

    public void setItemDate(XMLGregorianCalendar value) {
        this.itemDate = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
