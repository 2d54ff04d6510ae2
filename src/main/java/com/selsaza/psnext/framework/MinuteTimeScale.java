package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

import java.util.Calendar;

/**
 * A time scale of minutes.
 */
public class MinuteTimeScale extends BuiltInTimeScale {
    public static final long serialVersionUID = 1L;

    public MinuteTimeScale(int value) {
        super(TimeScale.resources, "Minute", "Minutes", "minuteLabel", value, "m");
    }

    @Override
    public void floor(PlainDate date) {
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public void ceil(PlainDate date) {
        // Moves forward by one Minute without flooring first.
        date.add(Calendar.MINUTE, 1);
    }

    @Override
    public void roundToUnit(PlainDate date) {
        // Steps back one Minute.
        date.add(Calendar.MINUTE, -1);
    }
}
