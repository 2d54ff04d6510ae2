/*
 * Keeps itemDate and value in protected fields reached through getter and setter pairs. itemDate
 * starts null and value starts false. setItemDate keeps the calendar object passed to it rather
 * than a copy.
 */
package com.selsaza.webservices.common;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A yes or no value on a date.
 */
public class DatedBooleanType {

    protected XMLGregorianCalendar itemDate;
    protected boolean value;

    public XMLGregorianCalendar getItemDate() {
        return itemDate;
    }

    public void setItemDate(XMLGregorianCalendar value) {
        this.itemDate = value;
    }

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
