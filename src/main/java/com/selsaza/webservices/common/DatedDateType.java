/*
 * Keeps two XMLGregorianCalendar references, the date an item applies to and the value itself.
 * Both start null, and each setter stores the object passed in without copying it.
 */
package com.selsaza.webservices.common;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A date value on a date.
 */
public class DatedDateType {

    protected XMLGregorianCalendar itemDate;
    protected XMLGregorianCalendar value;

    public XMLGregorianCalendar getItemDate() {
        return itemDate;
    }

    public void setItemDate(XMLGregorianCalendar value) {
        this.itemDate = value;
    }

    public XMLGregorianCalendar getValue() {
        return value;
    }

    public void setValue(XMLGregorianCalendar value) {
        this.value = value;
    }
}
