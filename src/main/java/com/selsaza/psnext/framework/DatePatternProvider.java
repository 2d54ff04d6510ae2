package com.selsaza.psnext.framework;

/**
 * Gives the pattern the dates of a time-scaled view are labelled with. Implementations give it under one of
 * the two names (getDatePattern or getPattern); each name defaults to the other.
 */
public interface DatePatternProvider {

    default DateLabelPattern getDatePattern() {
        return getPattern();
    }

    default DateLabelPattern getPattern() {
        return getDatePattern();
    }
}
