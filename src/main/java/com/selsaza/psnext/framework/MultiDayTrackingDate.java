package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

import java.util.Calendar;

/**
 * A tracking date that moves by periods of a fixed number of days (a timesheet week, for instance): start
 * moves to the end of the period that begins on the date's day, stop back to the day the period began.
 */
public class MultiDayTrackingDate extends DefaultTrackingDate {

    private final int days;

    public MultiDayTrackingDate(int days) {
        super(TimeScale.day, true);
        this.days = days;
    }

    public MultiDayTrackingDate(MultiDayTrackingDate that) {
        super(that);
        this.days = that.days;
    }

    @Override
    public Object clone() {
        return new MultiDayTrackingDate(this);
    }

    /** As a day's tracking date: the date moves to the end of its day (the day it shows). */
    @Override
    public void reset() {
        PlainDate date = getDate();
        date.subtractSeconds(1);
        getTimeScale().floor(date);
        date.add(Calendar.DAY_OF_MONTH, 1);
    }

    @Override
    public void start() {
        PlainDate date = getDate();
        getTimeScale().floor(date);
        date.add(Calendar.DAY_OF_MONTH, days);
    }

    @Override
    public void stop() {
        PlainDate date = getDate();
        date.subtractSeconds(1);
        getTimeScale().floor(date);
        date.add(Calendar.DAY_OF_MONTH, 1 - days);
    }
}
