package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.StaticContainer;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class is used for date calculations that contain no reference to a timezone 
 * for the date object. You may specify the timezone on construction
 * if desired. Daylight time is not observed, nor is it necessary to consider
 * a location on the planet for consideration for date calculations used for 
 * scheduling purposes.  
 * 
 * This differs from java.util.Date in that it depends on 
 * unambiguous Date/Month/Year/Hour:minute:Second sets of values, where
 * Date is absolute point in time unambiguous from any timezone.
 * 
 *  This class is not synchronized.
 **/

public class PlainDate extends GregorianCalendar {
    /**
     * Calendar with a fixed-offset zone, so date arithmetic is not affected by daylight saving.
     */
    private static final long serialVersionUID = -5891194465580993796L;

    /** Constructs a PlainDate object with the default time zone and current time
     */
    public PlainDate() {
        // Starts with the JVM default offset, then uses the client's plain time zone when one is
        // available.
        this(new PlainTimeZone());
        if (Util.isClientMode()) {
            TimeZone plainTimeZone = Client.getPlainTimeZone();
            if (plainTimeZone != null) {
                setTimeZone(plainTimeZone);
            }
        }
    }

    /** Constructs a PlainDate object with the default time zone (as PlainDate()) and the given time. */
    public PlainDate(long t) {
        this();
        setTimeInMillis(t);
    }

    /**
     * Creates a PlainDate using the given time zone, and the current time.
     *  @param timezone The plain timezone to be used
     */    
    public PlainDate(TimeZone timezone) {
        super(timezone);
        // The week rules come from the current container fields; a copy made with the
        // PlainDate(PlainDate) constructor keeps the source's rules instead.
        setMinimalDaysInFirstWeek(
            StaticContainer.getCurrentContainer().threadPoolSize);
        setFirstDayOfWeek(
            StaticContainer.getCurrentContainer().maxRetries);
    }

    /** Constructs a PlainDate from another PlainDate. Timezone, Minimum Days, and First Day of Week
    *   are used from the source date for initialization
    *   @param d The source date
    */ 
    public PlainDate(PlainDate d) {
        super(d.getTimeZone());
        setMinimalDaysInFirstWeek(d.getMinimalDaysInFirstWeek());
        setFirstDayOfWeek(d.getFirstDayOfWeek());
        // Copies the instant last, after the zone and week rules are set.
        setTimeInMillis(d.getTimeInMillis());
    }

    /**
    * Creates a PlainDate object using the given plain timezone and milliseconds.
    * @param tz the TimeZone to be used
    * @param t The date/time value
    */
    public PlainDate(TimeZone tz, long t) {
        super(tz);
        setMinimalDaysInFirstWeek(
            StaticContainer.getCurrentContainer().threadPoolSize);
        setFirstDayOfWeek(
            StaticContainer.getCurrentContainer().maxRetries);
        setTimeInMillis(t);
    }

    /**
     * Returns the year field
     */ 
    public int getYear() {
        return get(YEAR);
    }

    /**
     * Returns the month field
     */ 
    public int getMonth() {
        return get(MONTH);
    }

    /**
     * Returns the day of the month field
     */ 
    public int getDayOfMonth() {
        return get(Calendar.DATE);
    }

    /** 
     * Returns the minute field
     */ 
    public int getMinute() {
        return get(MINUTE);
    }

    /**
     * Returns the second field
     */ 
    public int getSecond() {
        return get(Calendar.SECOND);
    }

    public void setYear(int v) {
        this.set(Calendar.YEAR, v);
    }

    public void setMonth(int v) {
        this.set(Calendar.MONTH, v);
    }

    public void setDayOfMonth(int v) {
        this.set(Calendar.DATE, v);
    }

    public void setHour(int v) {
        this.set(Calendar.HOUR_OF_DAY, v);
    }

    public void setMinute(int v) {
        this.set(Calendar.MINUTE, v);
    }

    public void setSecond(int v) {
        this.set(Calendar.SECOND, v);
    }

    public void setMillisecond(int v) {
        this.set(Calendar.MILLISECOND, v);
    }

    /** Truncates the receiver PlainDate to the beginning of the
     * year.
     */
    public void truncateToYear() {
        setMonth(0);
        setDayOfMonth(1);
        setHour(0);
        setMinute(0);
        setSecond(0);
        setMillisecond(0);
    }

    /** Truncates the receiver PlainDate to the beginning of the
     * quarter.
     */
    public void truncateToQuarter() {
        this.truncateToMonth();
        // Months are zero-based, so May (4) goes back 4 % 3 = 1 month to April, the start of the
        // second quarter.
        subtractMonths(getMonth() % 3);
    }

    /** Truncates the receiver PlainDate to the beginning of the
     * month.
     */
    public void truncateToMonth() {
        setDayOfMonth(1);
        setHour(0);
        setMinute(0);
        setSecond(0);
        setMillisecond(0);
    }

    public void toStartOfMonth() {
        truncateToMonth();
    }

    public void toStartOfWeek() {
        truncateToWeek();
    }

    public void toStartOfDay() {
        truncateToDay();
    }

    public void toStartOfHour() {
        truncateToHour();
    }

    /** Truncates the receiver PlainDate to the beginning of the
     * week.
     */
    public void truncateToWeek() {
        moveToDayOfWeek(getFirstDayOfWeek());
    }

    /** Moves the receiver PlainDate to the beginning of the
     * given dayOfWeek.
     */
    public void moveToDayOfWeek(int dayOfWeek) {
        this.truncateToDay();
        // Walks back one day at a time; this ends within six steps because dayOfWeek is a Calendar
        // DAY_OF_WEEK value from 1 to 7.
        while (get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            addDays(-1);
        }
    }

    /** Truncates the receiver PlainDate to the beginning of the
     * day.
     */
    public void truncateToDay() {
        setHour(0);
        setMinute(0);
        setSecond(0);
        setMillisecond(0);
    }

    /** Truncates the receiver PlainDate to the beginning of the
     * hour.
     */
    public void truncateToHour() {
        this.setMinute(0);
        this.setSecond(0);
        this.setMillisecond(0);
    }

    /** Truncates the receiver PlainDate to the beginning of the
     * minute.
     */
    public void truncateToMinute() {
        this.setSecond(0);
        this.setMillisecond(0);
    }

    /** Truncates the receiver PlainDate to the beginning of the
     * second.
     */
    public void truncateToSecond() {
        this.setMillisecond(0);
    }

    /** Sets the value (in milliseconds since epoch)
     * @param millis a long value representing a PlainDate value
     */
    public void setMillis(long millis) {
        this.setTimeInMillis (millis);
    }

    /**
     * Returns the date value (in milliseconds since epoch) for this PlainDate object.
     */
    public long getMillis() {
        return this.getTimeInMillis();
    }

    public long toMillis() {
        return getMillis();
    }

    public int getDayOfWeek() {
        // Calendar counts Sunday as 1, so this returns 0 for Sunday up to 6 for Saturday.
        return get(DAY_OF_WEEK) - 1;
    }

    /**
     * Returns the number of days in the specified month.
     *
     * @return the number of days in the specified month.
     */
    public int getDaysInMonth() {
        return getActualMaximum(DATE);
    }

    /**
    * Add the specified number of months to the receiver.
    */
    public void addMonths(int months) {
        add(Calendar.MONTH, months);
    }

    /**
    * Add the specified number of weeks to the receiver.
    */
    public void addWeeks(int weeks) {
        add(Calendar.DATE, weeks * 7);
    }

    /**
    * Add the specified number of days to the receiver.
    */
    public void addDays(int days) {
        add(Calendar.DATE, days);
    }

    /**
    * Add the specified number of hours to the receiver.
    */
    public void addHours(int hours) {
        // Calendar.HOUR is the 12-hour field, but adding to it still moves the time by whole
        // hours.
        add(Calendar.HOUR, hours);
    }

    /**
    * Add the specified number of minutes to the receiver.
    */
    public void addMinutes(int minutes) {
        add(Calendar.MINUTE, minutes);
    }

    /**
    * Add the specified number of seconds to the receiver.
    */
    public void addSeconds(int seconds) {
        add(Calendar.SECOND, seconds);
    }

     
    /**
    * Subtract the specified number of years from the receiver.
    */
    public void subtractYears(int years) {
        add(Calendar.YEAR, -years);
    }


    /**
    * Subtract the specified number of months from the receiver.
    */
    public void subtractMonths(int months) {
        add(Calendar.MONTH, -months);
    }

    /**
    * Subtract the specified number of weeks from the receiver.
    */
    public void subtractWeeks(int weeks) {
        add(Calendar.DATE, -(weeks * 7));
    }

    /**
    * Subtract the specified number of days from the receiver.
    */
    public void subtractDays(int days) {
        add(Calendar.DATE, -days);
    }


    /**
    * Subtract the specified number of hours from the receiver.
    */
    public void subtractHours(int hours) {
        add(Calendar.HOUR, -hours);
    }


    /**
    * Subtract the specified number of minutes from the receiver.
    */
    public void subtractMinutes(int minutes) {
        add(Calendar.MINUTE, -minutes);
    }


    /**
    * Subtract the specified number of seconds from the receiver.
    */
    public void subtractSeconds(int seconds) {
        add(Calendar.SECOND, -seconds);
    }


    /**
     * Builds a JDBC timestamp escape from the calendar fields, e.g. {ts '2020-03-07
     * 14:05:09.042'}.
     */
    public String formatTimestamp(boolean bMillis) {
        DecimalFormat format = new DecimalFormat("00");
        String ts = "{ts '" + getYear() + "-"
            
            + format.format(new Integer(this.getMonth() + 1)) + "-"
            + format.format(new Integer(this.getDayOfMonth())) + " " +
            // stick to 24 hour time
            format.format(new Integer(this.get(HOUR_OF_DAY))) + ":" +
            format.format(new Integer(this.getMinute())) + ":" + 
            format.format(new Integer(this.getSecond()));
        if (bMillis) {
            // Milliseconds are padded to three digits.
            format.applyPattern("000");
            ts += "." + format.format(new Integer(this.get(MILLISECOND)));
        }
        ts += "'}";
        return ts;
    }

    /** the date as an SQL timestamp literal (JDBC escape, with milliseconds) */
    public String toSqlString() {
        return formatTimestamp(true);
    }

    public String formatTimestampNoMillis() {
        return formatTimestamp(false);
    }

}
