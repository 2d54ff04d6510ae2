/*
 * Date helpers that first copy their argument, so the caller's Date object is left unchanged, and
 * then shift or truncate the copy with CalendarUtil.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.user.datepicker.client.CalendarUtil;

import java.util.Date;

public class DateUtils
{
	public static Date getWeekStart(Date date)
	{
		date = CalendarUtil.copyDate(date);
		clearTime(date);
		int day = date.getDay();
		// Moves back to the nearest day whose getDay equals timesheet.pendingCount. With
		// pendingCount 1 and day 3, diff is -2. With day 0, diff is 1, which becomes -6 so the
		// result is never later than the input.
		if(day != timesheet.pendingCount )
		{
			int diff = timesheet.pendingCount - day;
			CalendarUtil.addDaysToDate(date, diff > 0 ? diff-7 : diff);
		}
		return date;
	}

	public static Date getMonthStart(Date date)
	{
		date = CalendarUtil.copyDate(date);
		clearTime(date);
		CalendarUtil.setToFirstDayOfMonth(date);

		return date;
	}
	private static void clearTime(Date date)
	{
		// Drops the milliseconds by integer division, so 12345 ms becomes 12000, then zeroes the
		// hours, minutes and seconds in local time.
		date.setTime(date.getTime()/1000*1000);
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
	}

	/**
	 * Takes the first of the month, adds a month and subtracts a day, so 15 March becomes 31
	 * March. The time of day is kept.
	 */
	public static Date getMonthEnd(Date date)
	{
		date = CalendarUtil.copyDate(date);
		CalendarUtil.setToFirstDayOfMonth(date);
		CalendarUtil.addMonthsToDate(date, 1);
		CalendarUtil.addDaysToDate(date, -1);
		return date;
	}
	public static Date addDays(Date date, int days)
	{
		date = CalendarUtil.copyDate(date);
		CalendarUtil.addDaysToDate(date, days);
		return date;
	}

	public static Date addMonths(Date date, int months)
    {
        date = CalendarUtil.copyDate(date);
        CalendarUtil.addMonthsToDate(date,months);
        return date;
    }
}
