package com.selsaza.psnext.api;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * The WorkPeriod class describes time periods during a work day. These time
 * periods can be used within exception dates (see CalendarException) or within
 * WorkDays
 * 
 * @see com.selsaza.psnext.api.CalendarException
 * @see com.selsaza.psnext.api.WorkDay
 */

public class WorkPeriod {

    /**
     * All four fields start at 0, so a new WorkPeriod counts as allDay() until a field is set.
     */
    private int startHour = 0;
    private int startMinute = 0;
    private int finishHour = 0;
    private int finishMinute = 0;
    public static ResourceBundle res = 
        ExtResourceBundle.loadBundle("api.WorkPeriod");

    /**
     * Creates an empty work period.
     */
    public WorkPeriod() {
    }

    /**
     * Creates an new workperiod
     * 
     * @param start_hour
     *            in range 0-23 .. hour to start work
     * @param start_minute
     *            in range 0-59 .. minute to start work
     * @param finish_hour
     *            in range 0-23 .. hour to quit work
     * @param finish_minute
     *            in range 0-59 .. minute to quit work
     */
    public WorkPeriod(int start_hour, int start_minute, int finish_hour,
            int finish_minute) throws InvalidDataException {
        // Each setter checks its own range, and the first value out of range throws. Fields set
        // before that point keep their new values on the half-built object.
        setStartHour(start_hour);
        setStartMinute(start_minute);
        setFinishHour(finish_hour);
        setFinishMinute(finish_minute);
    }

    /**
     * Returns the hour part of the ending time of the workperiod as an integer
     * in range 0-23
     */
    public int getFinishHour() {
        return this.finishHour;
    }

    /**
     * Returns the minute part of the ending time of the workperiod as an
     * integer between 0 and 59
     */
    public int getFinishMinute() {
        return this.finishMinute;
    }

    /**
     * Returns the hour part of the start time of the workperiod as an integer
     * in range 0-23
     */
    public int getStartHour() {
        return this.startHour;
    }

    /**
     * Returns the minute part of the start time of the workperiod as an integer
     * between 0 and 59
     */
    public int getStartMinute() {
        return this.startMinute;
    }

    /**
     * Allows for setting the hour part of the ending time of this timeperiod
     * 
     * @param finish_hour
     *            An integer value containing the hour part of the ending time
     *            in a workperiod. Valid values for this integer are in the
     *            range 0-23.
     */

    public void setFinishHour(int finish_hour) throws InvalidDataException {
        // This checks only the hour range. It doesn't check that the finish time comes after the
        // start time.
        if (finish_hour < 0 || finish_hour > 23)
            throw new InvalidDataException(null, res
                    .getString("Finish_hour_must_be_between")); //$NON-NLS-1$"

        this.finishHour = finish_hour;
    }

    /**
     * Allows for setting the minute part of the ending time of this timeperiod
     * 
     * @param finish_minute
     *            An integer value containing the minute part of the ending time
     *            in a workperiod. Valid values for this integer are in the
     *            range 0-59.
     */

    public void setFinishMinute(int finish_minute) throws InvalidDataException {
        // Valid minutes are 0 to 59. The value 60 is rejected, not carried over into the next
        // hour.
        if (finish_minute < 0 || finish_minute > 59)
            throw new InvalidDataException(null, res
                    .getString("Finish_minute_must_be_between")); //$NON-NLS-1$

        this.finishMinute = finish_minute;
    }

    /**
     * Allows for setting the hour part of the starting time of this timeperiod
     * 
     * @param start_hour
     *            An integer value containing the hour part of the start time
     *            in a workperiod. Valid values for this integer are in the
     *            range 0-23.
     */

    public void setStartHour(int start_hour) throws InvalidDataException {
        if (start_hour < 0 || start_hour > 23)
            throw new InvalidDataException(null, res
                    .getString("Start_hour_must_be_between")); //$NON-NLS-1$

        this.startHour = start_hour;
    }

    /**
     * Allows for setting the minute part of the starting time of this
     * timeperiod
     * 
     * @param start_minute
     *            An integer value containing the minute part of the start time
     *            in a workperiod. Valid values for this integer are in the
     *            range 0-59.
     */

    public void setStartMinute(int start_minute) throws InvalidDataException {
        if (start_minute < 0 || start_minute > 59)
            throw new InvalidDataException(null, res
                    .getString("Start_minute_must_be_between")); //$NON-NLS-1$

        this.startMinute = start_minute;
    }

    /**
     * Returns true if the work period represents 24 hours of work.
     */
    public boolean allDay() {
        // A period from 00:00 to 00:00 is taken to mean a whole day, not zero length. No other
        // pair of equal start and finish times counts as all day.
        return startHour == 0 && startMinute == 0 && finishHour == 0
                && finishMinute == 0;
    }
}
