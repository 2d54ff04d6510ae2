/*
 * Marks month units on a time scale: floor cuts a date back to the first of its month at midnight,
 * while ceil and roundToUnit shift it by one whole month, keeping the day and time.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

import java.util.Calendar;

/**
 * A time scale of months.
 */
public class MonthTimeScale extends BuiltInTimeScale {
    public static final long serialVersionUID = 1L;

    public MonthTimeScale(int value) {
        super(TimeScale.resources, "Month", "Months", "monthLabel", value, "mo");
    }

    /**
     * For instance, 17 Mar 14:25:10.500 becomes 1 Mar 00:00:00.000.
     */
    @Override
    public void floor(PlainDate date) {
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public void ceil(PlainDate date) {
        // Moves forward by one Month without flooring first.
        date.add(Calendar.MONTH, 1);
    }

    @Override
    public void roundToUnit(PlainDate date) {
        // Steps back one Month.
        date.add(Calendar.MONTH, -1);
    }
}
