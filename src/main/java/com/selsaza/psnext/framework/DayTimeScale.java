package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

import java.util.Calendar;

/**
 * A time scale of days.
 */
public class DayTimeScale extends BuiltInTimeScale {
    public static final long serialVersionUID = 1L;

    public DayTimeScale(int value) {
        super(TimeScale.resources, "Day", "Days", "dayLabel", value, "d");
    }

    @Override
    public void floor(PlainDate date) {
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public void ceil(PlainDate date) {
        // Moves forward by one Day without flooring first.
        date.add(Calendar.DAY_OF_MONTH, 1);
    }

    @Override
    public void roundToUnit(PlainDate date) {
        // Steps back one Day.
        date.add(Calendar.DAY_OF_MONTH, -1);
    }
}
