/*
 * Holds a string spread over a start and a finish date. The three fields are set independently,
 * and nothing here requires start to precede finish. Every field starts null, and each setter
 * keeps the reference it receives.
 */
package com.selsaza.webservices.common;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A text distributed over a start to finish interval.
 */
public class DistrStringType {

    protected XMLGregorianCalendar start;
    protected XMLGregorianCalendar finish;
    protected String value;

    public XMLGregorianCalendar getStart() {
        return start;
    }

    public void setStart(XMLGregorianCalendar value) {
        this.start = value;
    }

    public XMLGregorianCalendar getFinish() {
        return finish;
    }

    public void setFinish(XMLGregorianCalendar value) {
        this.finish = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
