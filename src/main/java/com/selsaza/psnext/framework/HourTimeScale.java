/*
 * Hour time scale: floor clears minutes, seconds and milliseconds, ceil adds an hour, and
 * roundToUnit subtracts one, each changing the given date in place.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

import java.util.Calendar;

/**
 * HourTimeScale is a time scale for hourly views into data. 
 * 
 **/
public class HourTimeScale extends BuiltInTimeScale {
	public static final long serialVersionUID = 2926878934371004021L;

	public HourTimeScale(int value) {
		super(TimeScale.resources, "Hour", "Hours", "hourLabel", value, "h");
	}

	@Override
	public void floor(PlainDate date) {
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}

	@Override
	public void ceil(PlainDate date) {
		// Adds an hour without flooring first, so 10:30 becomes 11:30.
		date.add(Calendar.HOUR_OF_DAY, 1);
	}

	@Override
	public void roundToUnit(PlainDate date) {
		date.add(Calendar.HOUR_OF_DAY, -1);
	}

}
