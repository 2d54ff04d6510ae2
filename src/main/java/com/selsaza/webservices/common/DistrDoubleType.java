/*
 * Holds a double spread over a start and a finish date. The three fields are set independently,
 * and nothing here requires start to precede finish or either date to be set. Unset dates stay
 * null and the value stays 0.0.
 */
package com.selsaza.webservices.common;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A number distributed over a start to finish interval.
 */
public class DistrDoubleType {

    protected XMLGregorianCalendar start;
    protected XMLGregorianCalendar finish;
    protected double value;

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

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
