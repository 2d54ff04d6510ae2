/*
 * Test fixture that makes sure a static container exists and builds two work schedules in a plain
 * time zone. One schedule is given the full 0 to 24 hour range for day indices 0 through 7, and
 * the other is left as created. It also records a window from the calendar floored to the day to
 * the same calendar ceiled to the year. tearDown clears the exclusive container.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;

import java.util.TimeZone;

import junit.framework.TestCase;

public class AbsoluteDateSlotListTest extends TestCase {

	public WorkSchedule testSchedule;
	public WorkSchedule allSchedule;
	public TimeZone timeZone;
	public long startMillis;
	public long endMillis;

	public void setUp() throws Exception {

		if (StaticContainer.getCurrentContainer() == null)
			StaticContainer.createExclusiveContainer();

		timeZone = new PlainTimeZone();
		testSchedule = new WorkSchedule(timeZone, "Test");
		allSchedule = new WorkSchedule(timeZone, "All");

		int[] dayHours = new int[] { 0, 24 };
		for (int day = 0; day <= 7; day++)
			allSchedule.setDayHours(timeZone, day, dayHours);
		
		PlainDate calendar = new PlainDate(timeZone);
		TimeScale.day.floor(calendar);
		startMillis = calendar.getTimeInMillis();
		
		TimeScale.year.ceil(calendar);
		endMillis = calendar.getTimeInMillis();
	}

	public void tearDown() throws Exception {
		StaticContainer.clearExclusiveContainer();
	}
}
