package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

import java.util.Calendar;

/**
 * A time scale of calendar quarters (three months from January, April, July or October).
 */
public class QuarterTimeScale extends BuiltInTimeScale {
    public static final long serialVersionUID = 1L;

    public QuarterTimeScale(int value) {
        super(TimeScale.resources, "Quarter", "Quarters", "quarterLabel", value, "q");
    }

    @Override
    public void floor(PlainDate date) {
        date.set(Calendar.MONTH, date.get(Calendar.MONTH) / 3 * 3);
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public void ceil(PlainDate date) {
        // Moves forward by one Quarter without flooring first.
        date.add(Calendar.MONTH, 3);
    }

    @Override
    public void roundToUnit(PlainDate date) {
        // Steps back one Quarter.
        date.add(Calendar.MONTH, -3);
    }
}
