/*
 * Second-level time scale in which floor clears milliseconds, ceil adds one second and roundToUnit
 * moves the date back one second, each changing the given PlainDate.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

import java.util.Calendar;

public class SecondTimeScale extends BuiltInTimeScale {
	public static final long serialVersionUID = 4888735188390615440L;

	public SecondTimeScale(int ordinal) {
   	super(TimeScale.resources, "Second", "Seconds", "secondLabel", ordinal, "s");
   }

   public void floor(PlainDate date) {
      date.set(Calendar.MILLISECOND, 0);
   }
   
   public void ceil(PlainDate date) {
      date.add(Calendar.SECOND, 1);
   }
   
   public void roundToUnit(PlainDate date) {
   	date.add(Calendar.SECOND, -1);
   }
}
