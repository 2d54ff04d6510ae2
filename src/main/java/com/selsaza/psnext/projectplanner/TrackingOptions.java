/*
 * Holds a recurring goal schedule (start time, interval, unit and day) plus the project's tracking
 * and timesheet-entry flags, and turns the schedule into concrete dates for a time zone.
 * firstOccurrence aligns start to the configured weekday or day of month. nextOccurrence and
 * previousOccurrence start from that point and step whole intervals until they reach now, then
 * adjust month-end days. writeExternal always writes version 10, while readExternal reads only the
 * fields each older version carried and leaves the rest at the no-argument constructor's defaults.
 * A new field therefore has to be added to copyFrom, writeExternal and a new version branch in
 * readExternal together.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Recurring goal schedule, externalized with an explicit leading version number; readExternal
 * accepts every version from 0 to 10.
 */
public class TrackingOptions implements Externalizable {
    public static final long serialVersionUID = 7173829219739219770L;

	/**
	 * Tracking type, also exposed as the tracking mode. A value of 4 makes isActive false and
	 * forces includeWeekends off when read; 1 makes isTimesheetTracked true, and 0 makes
	 * tracksWork false.
	 */
	private int type;
	/**
	 * Held in milliseconds and interpreted in the time zone passed to the occurrence methods.
	 */
	private long start; // start date for goal
	/**
	 * Zero makes nextOccurrence and previousOccurrence return the first occurrence unchanged.
	 */
	private int interval; // period
	private int unit; // period units: 0 days, 1 weeks, 2 months
	private int dayOfMonth; // day of month (if unit is monthly), or 1 for Sunday, 7 for Saturday (if unit is weekly)
	private int offset;
	private int weekStart; //  1 for Sunday, 7 for Saturday

	private boolean active, reverseOrder, ignoreHolidays = false, includeWeekends = true, includeHolidays = false;
	private boolean recalculate = false; // recalculate options
	private int limit = 21;

	private boolean visible = true;

	private boolean sendAlerts = false;

	// timesheet and progress entry settings of the project (stream version 9)
	private boolean actualsFromSource;
	private boolean allowActualEffort;
	private boolean allowEstimatedStart;
	private boolean allowTimesheetRemaining;
	private boolean completedDateEntry;
	private boolean interpretRemaining;
	private boolean useEstimatedFinish;
	private int earlySubmitDays;
	private int estimatedStartApplyTo;
	private int timesheetEstimateAction;
	// entered actual hours also update the assignment's planned hours (stream version 10)
	private boolean updatePlannedHours;

	// Mode read from older stream versions:
	//      legacyMode == -1 if no legacy mode was saved
	//      legacyMode == 0 or 2 depending on the saved flag
	private int legacyMode;

	/**
	 * Externalizable builds the object with this constructor before readExternal, so fields an old
	 * stream lacks keep the defaults set here.
	 */
	public TrackingOptions() {
		this(0);
	}

	public TrackingOptions(long start) {
		type = 1;
		this.start = start;
		interval = 1;
		unit = 1;
		// With the weekly unit set above, 5 is Calendar.THURSDAY, so a new schedule falls on
		// Thursdays.
		dayOfMonth = 5;

		offset = 2;

		active = true;

		reverseOrder = false;
		ignoreHolidays = false;
		includeWeekends = true;
		includeHolidays = false;
		visible = true;
		// 2 is Calendar.MONDAY.
		weekStart = 2;

		recalculate = false;
		limit = 21;
		sendAlerts = false;
		// -1 marks that no legacy flag was read; only streams older than version 8 change it.
		legacyMode = -1;
	}

	public TrackingOptions(TrackingOptions other) {
		copyFrom(other);
	}

	/**
	 * Copies every field, legacyMode included; a new field left out here is lost by clone and by
	 * the copy constructor.
	 */
	public void copyFrom(TrackingOptions other) {
		type = other.type;
		start = other.start;
		interval = other.interval;
		unit = other.unit;
		dayOfMonth = other.dayOfMonth;
		offset = other.offset;
		active = other.active;
		reverseOrder = other.reverseOrder;
		ignoreHolidays = other.ignoreHolidays; 
		visible = other.visible;
		weekStart = other.weekStart;
		includeWeekends = other.includeWeekends;
		includeHolidays = other.includeHolidays;
		recalculate = other.recalculate;
		limit = other.limit;
		sendAlerts = other.sendAlerts;
		legacyMode = other.legacyMode;
		actualsFromSource = other.actualsFromSource;
		allowActualEffort = other.allowActualEffort;
		allowEstimatedStart = other.allowEstimatedStart;
		allowTimesheetRemaining = other.allowTimesheetRemaining;
		completedDateEntry = other.completedDateEntry;
		interpretRemaining = other.interpretRemaining;
		useEstimatedFinish = other.useEstimatedFinish;
		earlySubmitDays = other.earlySubmitDays;
		estimatedStartApplyTo = other.estimatedStartApplyTo;
		timesheetEstimateAction = other.timesheetEstimateAction;
		updatePlannedHours = other.updatePlannedHours;
	}

	/**
	 * Builds the copy through the copy constructor instead of Object.clone, so no Cloneable
	 * support is needed.
	 */
	public Object clone() {
		return new TrackingOptions(this);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// The write order below is exactly the version-10 read path in readExternal. legacyMode is
		// never written, so a reread object keeps whatever it held, which is -1 for a fresh
		// instance.
		out.writeInt(10);
		out.writeInt(type);
		out.writeLong(start);
		out.writeInt(interval);
		out.writeInt(unit);
		out.writeInt(dayOfMonth);
		out.writeInt(offset);
		out.writeBoolean(active);
		out.writeBoolean(reverseOrder);
		out.writeBoolean(ignoreHolidays);
		out.writeBoolean(visible);
		out.writeInt(weekStart);
		out.writeBoolean(includeWeekends);
		out.writeBoolean(includeHolidays);
		out.writeBoolean(recalculate);
		out.writeInt(limit);
		out.writeBoolean(sendAlerts);
		out.writeBoolean(actualsFromSource);
		out.writeBoolean(allowActualEffort);
		out.writeBoolean(allowEstimatedStart);
		out.writeBoolean(allowTimesheetRemaining);
		out.writeBoolean(completedDateEntry);
		out.writeBoolean(interpretRemaining);
		out.writeBoolean(useEstimatedFinish);
		out.writeInt(earlySubmitDays);
		out.writeInt(estimatedStartApplyTo);
		out.writeInt(timesheetEstimateAction);
		out.writeBoolean(updatePlannedHours);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version comes first and gates every optional field that follows.
		int version = in.readInt();
		type = in.readInt();
		start = in.readLong();
		interval = in.readInt();
		unit = in.readInt();
		dayOfMonth = in.readInt();
		offset = in.readInt();
		active = in.readBoolean();
		reverseOrder = in.readBoolean();
		if (version < 8) {
			// Streams before version 8 hold an extra flag here, which becomes legacyMode 2 when
			// set and 0 when clear.
			legacyMode = in.readBoolean() ? 2 : 0;
		}
		if (version >= 1) {
			ignoreHolidays = in.readBoolean();
		}
		if (version >= 2){
			visible = in.readBoolean();
		}
		if (version >= 3) {
			weekStart = in.readInt();
		}
		// Version 4 stored one flag: true meant weekends excluded and holidays included, and false
		// meant the opposite. From version 5 on, both are stored separately, and streams older
		// than version 4 keep the constructor defaults.
		if (version == 4) {
			if (in.readBoolean()) {
				includeWeekends = false;
				includeHolidays = true;
			} else {
				includeWeekends = true;
				includeHolidays = false;
			}
		}
		if (version >= 5) {
			includeWeekends = in.readBoolean();
			includeHolidays = in.readBoolean();
		}
		if (version >= 6) {
			recalculate = in.readBoolean();
			limit = in.readInt();
		}
		// Applied after the version branches, so type 4 switches weekends off even when the stream
		// said otherwise.
		if (type == 4) {
			includeWeekends = false;
		}
		if (version >= 7) {
			sendAlerts = in.readBoolean();
		}
		if (version >= 9) {
			actualsFromSource = in.readBoolean();
			allowActualEffort = in.readBoolean();
			allowEstimatedStart = in.readBoolean();
			allowTimesheetRemaining = in.readBoolean();
			completedDateEntry = in.readBoolean();
			interpretRemaining = in.readBoolean();
			useEstimatedFinish = in.readBoolean();
			earlySubmitDays = in.readInt();
			estimatedStartApplyTo = in.readInt();
			timesheetEstimateAction = in.readInt();
		}
		if (version >= 10) {
			updatePlannedHours = in.readBoolean();
		}
	}

	public int getInterval() {
		return interval;
	}

	public int getUnit() {
		return unit;
	}
	
	/**
	 * 
	 * @return the day of the month, or the day of the week (Calendar.MONDAY, for example) for weekly goals
	 */
	public int getDayOfMonth() {
		return dayOfMonth;
	}
	
	public int getType() {
		return type;
	}

	public long getStart() {
		return start;
	}
	
	/**
	 * 
	 * @return Calendar.MONDAY, for example
	 */
	public int getWeekStart() {
		return weekStart;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isIgnoreHolidays() {
		return ignoreHolidays;
	}
	
	public void setIgnoreHolidays(boolean ignoreHolidays) {
		this.ignoreHolidays = ignoreHolidays;
	}

	public void setWeekStart(int weekStart) {
		this.weekStart = weekStart;
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public void setStart(long start) {
		this.start = start;
	}

	public boolean isIncludeWeekends() {
		return includeWeekends;
	}

	public void setIncludeWeekends(boolean includeWeekends) {
		this.includeWeekends = includeWeekends;
	}

	public boolean isIncludeHolidays() {
		return includeHolidays;
	}

	public void setIncludeHolidays(boolean includeHolidays) {
		this.includeHolidays = includeHolidays;
	}
	
	public boolean isActive() {
		// Type 4 is never active, whatever the stored flag says.
		return active && getType() != 4;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public int getLegacyMode() {
		return legacyMode;
	}

	/**
	 * Returns the time when the goal would occur first, in the specified time
	 * zone.
	 */
	public long firstOccurrence(TimeZone tz) {
		// Daily goals start exactly at start. Weekly and monthly goals replace the day-of-week or
		// day-of-month field of start's date with dayOfMonth, and any other unit returns start.
		switch (unit) {
			case 0:
				return start;
			case 1: {
				PlainDate pd = new PlainDate(tz, start);
				pd.set(Calendar.DAY_OF_WEEK, dayOfMonth);
				return pd.getMillis();
			}
			case 2: {
				PlainDate pd = new PlainDate(tz, start);
				pd.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				return pd.getMillis();
			}
		}
		return start;
	}

	
	/**
	 * Returns the first occurrence of the goal that is not before today, in
	 * the specified time zone.
	 */
	public long nextOccurrence(TimeZone tz) {
		long startTime = firstOccurrence(tz);

		// A zero interval means no recurrence, so the first occurrence is the only one.
		if (interval == 0)
			return startTime;

		PlainDate today = new PlainDate(tz);
		long now = today.getMillis();
		// A first occurrence still in the future is returned without stepping.
		if (startTime > now)
			return startTime;

		switch (unit) {
			case 1: {
				// The long literals promote the product, so a large interval does not overflow
				// int; for interval 2 the step is 2 * 604,800,000 = 1,209,600,000 ms. The loop
				// stops at the first value not below now, which can equal now.
				long week = interval * 7L * 24L * 3600L * 1000L;
				while (startTime < now)
					startTime += week;
				return startTime;
			}
			case 0: {
				// Steps work the same way, using 86,400,000 ms times interval. For interval 3, a
				// start four days back moves forward 3 days, which is still before now, then 3
				// more, landing 2 days ahead.
				long day = interval * 24L * 3600L * 1000L;
				while (startTime < now) {
					startTime += day;
				}
				return startTime;
			}
			case 2: {
				PlainDate pd = new PlainDate(tz, startTime);
				// advance by the interval in months
				while (pd.before(today)) {
					// Months are added on the PlainDate rather than as fixed milliseconds, because
					// month lengths differ.
					pd.add(Calendar.MONTH, interval);
				}
	
				// adding months may have clipped the day; move to the wanted day,
				// or to the last day of a shorter month
					if (dayOfMonth > 28) {
						// The correction runs only when the wanted day is above 28, the only days
						// a month can lack. A day of 1 to 3 means the date ran into the next
						// month, so stepping back that many days lands on the last day of the
						// previous month. A day from 28 up to the wanted one is walked forward one
						// day at a time: for example, wanted 31 from April 28 goes to 29, then 30,
						// then May 1, which is undone to April 30.
						int day = pd.get(Calendar.DAY_OF_MONTH);
						if (day != dayOfMonth) {
							if (day <= 3) {
								pd.add(Calendar.DAY_OF_MONTH, -day);
							} else if (day >= 28 && day < dayOfMonth) {
								do {
									pd.add(Calendar.DAY_OF_MONTH, 1);
									day = pd.get(Calendar.DAY_OF_MONTH);
									if (day == 1) {
										pd.add(Calendar.DAY_OF_MONTH, -1);
										break;
									}
								} while (day != dayOfMonth);
							} else {
								// Any other day is passed to Verify.verify as a failed check with
								// both day numbers; if that returns, the date is returned as it
								// stands.
								Verify.verify(false, "Hmmm.  What is onNth and what day of the month are we on?" + dayOfMonth
										+ "," + day);
							}
						}
					}
					return pd.getMillis();
				}
			default:
				// Units other than 0, 1 and 2 fall back to the first occurrence.
				return startTime;
		}
	}


	// Same algorithm as above, but returns the occurrence one period earlier.
	public long previousOccurrence(TimeZone tz) {
		long startTime = firstOccurrence(tz);

		// A zero interval or a future first occurrence is returned without going back, so the
		// result is not always earlier than nextOccurrence.
		if (interval == 0)
			return startTime;

		PlainDate today = new PlainDate(tz);
		long now = today.getMillis();
		if (startTime > now)
			return startTime;

		switch (unit) {
		case 1: {
			long week = interval * 7L * 24L * 3600L * 1000L;
			while (startTime < now)
				startTime += week;
			// For weekly interval 1, with the last step landing 2 days after now, this gives 5
			// days before now.
			return startTime - week;
		}
		case 0: {
			long day = interval * 24L * 3600L * 1000L;
			while (startTime < now) {
				startTime += day;
			}
			return startTime - day;
		}
		case 2: {
			PlainDate pd = new PlainDate(tz, startTime);
			// advance by the interval in months, then step back one period
			while (pd.before(today)) {
				pd.add(Calendar.MONTH, interval);
			}
			// Stepping back happens before the month-end correction, so a clipped day is corrected
			// the same way as in nextOccurrence.
			pd.subtractMonths(interval);

			// adding months may have clipped the day; move to the wanted day,
			// or to the last day of a shorter month
				if (dayOfMonth > 28) {
					int day = pd.get(Calendar.DAY_OF_MONTH);
					if (day != dayOfMonth) {
						if (day <= 3) {
							pd.add(Calendar.DAY_OF_MONTH, -day);
						} else if (day >= 28 && day < dayOfMonth) {
							do {
								pd.add(Calendar.DAY_OF_MONTH, 1);
								day = pd.get(Calendar.DAY_OF_MONTH);
								if (day == 1) {
									pd.add(Calendar.DAY_OF_MONTH, -1);
									break;
								}
							} while (day != dayOfMonth);
						} else {
							Verify.verify(false, "Hmmm.  What is onNth and what day of the month are we on?" + dayOfMonth
									+ "," + day);
						}
					}
				}
				return pd.getMillis();
			}
		default:
			return startTime;
		}
	}

	public boolean isRecalculate() {
		return recalculate;
	}

	public int getLimit() {
		return limit;
	}

	public void setRecalculate(boolean c) {
		recalculate = c;
	}

	public void setLimit(int l) {
		limit = l;
	}

	public boolean isSendAlerts() {
		return sendAlerts;
	}

	public void setSendAlerts(boolean v) {
		sendAlerts = v;
	}

	public boolean isActualsFromSource() {
		return actualsFromSource;
	}

	public void setActualsFromSource(boolean v) {
		actualsFromSource = v;
	}

	public boolean isAllowActualEffort() {
		return allowActualEffort;
	}

	public void setAllowActualEffort(boolean v) {
		allowActualEffort = v;
	}

	public boolean isAllowEstimatedStart() {
		return allowEstimatedStart;
	}

	public void setAllowEstimatedStart(boolean v) {
		allowEstimatedStart = v;
	}

	public boolean isAllowTimesheetRemaining() {
		return allowTimesheetRemaining;
	}

	public void setAllowTimesheetRemaining(boolean v) {
		allowTimesheetRemaining = v;
	}

	public boolean isCompletedDateEntry() {
		return completedDateEntry;
	}

	public void setCompletedDateEntry(boolean v) {
		completedDateEntry = v;
	}

	public boolean isInterpretRemaining() {
		return interpretRemaining;
	}

	public void setInterpretRemaining(boolean v) {
		interpretRemaining = v;
	}

	public boolean isUseEstimatedFinish() {
		return useEstimatedFinish;
	}

	public void setUseEstimatedFinish(boolean v) {
		useEstimatedFinish = v;
	}

	public int getEarlySubmitDays() {
		return earlySubmitDays;
	}

	public void setEarlySubmitDays(int v) {
		earlySubmitDays = v;
	}

	public int getEstimatedStartApplyTo() {
		return estimatedStartApplyTo;
	}

	public void setEstimatedStartApplyTo(int v) {
		estimatedStartApplyTo = v;
	}

	public int getTimesheetEstimateAction() {
		return timesheetEstimateAction;
	}

	public void setTimesheetEstimateAction(int v) {
		timesheetEstimateAction = v;
	}

	// the names the options dialog uses
	public int getIntervalCount() {
		return getInterval();
	}

	public void setIntervalCount(int count) {
		setInterval(count);
	}

	public int getIntervalDay() {
		// For weekly goals this is a day of the week, not a day of the month.
		return getDayOfMonth();
	}

	public void setIntervalScale(int scale) {
		setUnit(scale);
	}

	public long getStartDate() {
		return getStart();
	}

	public void setStartDate(long date) {
		setStart(date);
	}

	/** Whether the project is tracked by assignment timesheet (tracking source 1). */
	public boolean isTimesheetTracked() {
		return type == 1;
	}

	/** Whether the project tracks work at all (a tracking source other than None). */
	public boolean tracksWork() {
		return type != 0;
	}

	/** Whether entered actual hours also update the planned hours of the assignment. */
	public boolean isUpdatePlannedHours() {
		return updatePlannedHours;
	}

	public int getTrackingMode() {
		// Same field as type, so setTrackingMode(4) also turns isActive off.
		return getType();
	}

	public void setTrackingMode(int mode) {
		setType(mode);
	}

}
