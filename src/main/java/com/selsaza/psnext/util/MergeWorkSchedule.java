package com.selsaza.psnext.util;

import com.selsaza.psnext.api.Cal;
import com.selsaza.psnext.api.CalDay;
import com.selsaza.psnext.api.InvalidDataException;
import com.selsaza.psnext.api.NonWorkPeriod;
import com.selsaza.psnext.api.WorkPeriod;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkScheduleList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Holds a base work schedule and an override schedule, and lazily computes
 * the schedule resulting from merging the override into the base.
 */
public class MergeWorkSchedule implements Externalizable {

   public static final long serialVersionUID = -7419214642920222802L;

   private WorkSchedule      baseSchedule;
   private WorkSchedule      overrideSchedule;
   private WorkSchedule      mergedSchedule;

   public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("util.MergeWorkSchedule");
   /** empty constructor */
   public MergeWorkSchedule() {
   }

   /**
    * Creates a merge schedule on the given base schedule with an empty
    * override schedule.
    */
   public MergeWorkSchedule(WorkSchedule baseSchedule) {
      this.baseSchedule = baseSchedule;
      // The override starts empty, so getMergedSchedule returns the base schedule itself.
      overrideSchedule = new WorkSchedule("");
      overrideSchedule.clear();
      invalidate();
   }

   /**
    * Copy constructor; shares the base schedule and clones the override
    * schedule.
    */
   public MergeWorkSchedule(MergeWorkSchedule mergeConfig) {
      baseSchedule = mergeConfig.baseSchedule;
      // The base is shared between copies while the override is cloned, so edits to one copy's
      // override do not affect the other.
      overrideSchedule = (WorkSchedule) mergeConfig.overrideSchedule.clone();
      invalidate();
   }

   /*
    * @see java.lang.Object#clone()
    */
   public Object clone() {
      return new MergeWorkSchedule(this);
   }

   public void writeExternal(ObjectOutput out) throws IOException {
      // Only the base id is written, not the full schedule; after reading, a resolveBase call is
      // needed to get the real instance.
      out.writeObject(new Long(baseSchedule.getInternalId()));
      overrideSchedule.writeExternal(out);
   }

   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      Object o = in.readObject();
      // Also accepts streams where the base and override were written as whole objects.
      if (o instanceof WorkSchedule) {
         baseSchedule = (WorkSchedule) o;
         overrideSchedule = (WorkSchedule) in.readObject();
      } else {
         baseSchedule = new WorkSchedule(((Long) o).longValue());
         overrideSchedule = new WorkSchedule();
         overrideSchedule.readExternal(in);
      }
   }

   /**
    * Resolves the base schedule against the work schedule list of the
    * sandbox.
    */
   public boolean resolveFromSandbox(Sandbox s) {
      return resolveBase(s.getWorkScheduleList());
   }

   /**
    * Resolves the base schedule against the given work schedule list so that
    * correct instance values are accessed.
    */
   public boolean resolveBase(WorkScheduleList workSchedules) {
      // Replaces the placeholder schedule that readExternal built from the id.
      baseSchedule = workSchedules.findSchedule(baseSchedule, true);

      invalidate();
      return true;
   }

   /**
    * This method is called to copy a calendar definition and apply it to the
    * MergeWorkSchedule
    */
   public void applyCalendar(Cal cal, TimeZone userTimeZone) throws InvalidDataException {
      if (cal.getBaseCalendar() == null) { // safety check
         throw new InvalidDataException(null, resourceBundle.getString("No_base_calendar_specified"));
      }

      // Use the work schedule named by the base calendar as base
      String baseScheduleName = cal.getBaseCalendar().getName();
      if (baseScheduleName == null || baseScheduleName.length() == 0)
         throw new InvalidDataException(null, resourceBundle.getString("You_must_specify_a_valid_base"));
      WorkSchedule schedule = (WorkSchedule) Util.getCurrentSandbox().getWorkScheduleList().getByName(baseScheduleName);
      if (schedule == null)
         throw new InvalidDataException(null, resourceBundle.getString("You_must_specify_a_valid_base"));

      // Then, do calendar defaults
      setBaseSchedule(schedule);
      getOverrideSchedule().clear();
      for (int day = 1; day <= 7; day++) {
         CalDay calDay = cal.getDefaultDay(day);
         if (calDay == null)
            continue;

         SlotLinkedList sll = new SlotLinkedList();
         if (calDay.getWorkPeriods() != null) {
            for (Iterator itWorkPeriods = calDay.getWorkPeriods().iterator(); itWorkPeriods.hasNext();) {
               WorkPeriod workPeriod = (WorkPeriod) itWorkPeriods.next();
               long start, end, startPad = 0, endPad = 0;
               if (workPeriod.allDay()) { // Force a full day from the start hour
                  // Hours are converted to ms and shifted by the raw offset of the user time zone;
                  // DST is ignored. With start hour 8 and offset +1h, start is 28800000 - 3600000
                  // = 25200000.
                  start = workPeriod.getStartHour() * 3600000L - userTimeZone.getRawOffset();
                  end = start + 86400000L;
               } else {
                  start = workPeriod.getStartHour() * 3600000L + workPeriod.getStartMinute() * 60000L
                        - userTimeZone.getRawOffset();
                  end = workPeriod.getFinishHour() * 3600000L + workPeriod.getFinishMinute() * 60000L
                        - userTimeZone.getRawOffset();
               }
               LongSlot l = new LongSlot(start, end);
               if (workPeriod instanceof NonWorkPeriod)
                  l.setNonWorkId(((NonWorkPeriod) workPeriod).getNonWorkId());
               sll.addSlot(l);
            }
         }
         // cal day numbers run 1..7 but setDayRanges takes 0-based indexes.
         getOverrideSchedule().setDayRanges(userTimeZone, day - 1, sll);
      }

      // Final, do calendar generic exceptions (WorkPeriods handled specially)
      getOverrideSchedule().clearExceptions();
      if (cal.getSpecialDays() != null && !cal.getSpecialDays().isEmpty()) {
         for (Iterator itCalDays = cal.getSpecialDays().iterator(); itCalDays.hasNext();) {
            CalDay calDay = (CalDay) itCalDays.next();
            // Round the day down to midnight in the user time zone,
            // then cancel out the client time zone offset
            long dayStart = calDay.getDay().getTime() + userTimeZone.getRawOffset();
            // Truncates to whole days in ms. For example, 90000000 % 86400000 = 3600000, so this
            // becomes 86400000 minus the client offset.
            dayStart = dayStart - (dayStart % 86400000L) - Client.getTimeZone().getRawOffset();

            // Load up list of exceptions
            SlotLinkedList sll = new SlotLinkedList();
            if (calDay.getWorkPeriods() != null) {
               for (Iterator itWorkPeriods = calDay.getWorkPeriods().iterator(); itWorkPeriods.hasNext();) {
                  WorkPeriod workPeriod = (WorkPeriod) itWorkPeriods.next();

                  // All-day periods are skipped for special days, unlike the defaults above, so an
                  // all-day exception adds no slot.
                  if (workPeriod.allDay())
                     continue;

                  long start = dayStart + workPeriod.getStartHour() * 3600000L + workPeriod.getStartMinute()
                        * 60000L;
                  long end = dayStart + workPeriod.getFinishHour() * 3600000L + workPeriod.getFinishMinute()
                        * 60000L;
                  LongSlot l = new LongSlot(start, end);
                  if (workPeriod instanceof NonWorkPeriod)
                     l.setNonWorkId(((NonWorkPeriod) workPeriod).getNonWorkId());
                  sll.addSlot(l);
               }
            }

            // Commit the exceptions
            getOverrideSchedule().addExceptionRanges(userTimeZone, dayStart, dayStart + 86400000L, sll);
         }
      }

      invalidate(); // Flush whatever needs to be flushed
   }

   public void invalidate() {
      mergedSchedule = null;
   }

   /**
    * Copies schedule information from the input MergeWorkSchedule
    */
   public void copyFrom(MergeWorkSchedule i_from) {
      baseSchedule = i_from.baseSchedule;
      // Warning: shares the workSchedule, copy this for safety if this is
      // mutateable!!
      overrideSchedule = i_from.overrideSchedule;
      invalidate();
   }

   /**
    * Sets the resolved base schedule.
    * 
    * @param baseSchedule
    *           the new base schedule; ignored if null
    */
   public void setBaseSchedule(WorkSchedule baseSchedule) {
      if (baseSchedule != null)
         this.baseSchedule = baseSchedule;
      invalidate();
   }

   /**
    * retrieve work schedule for this object
    */
   public WorkSchedule getBaseSchedule() {
      return baseSchedule;
   }

   /**
    * returns override schedule.
    */
   public WorkSchedule getOverrideSchedule() {
      return overrideSchedule;
   }

   /**
    * compute merged version of all settings
    */
   private void computeMerged() {
      // When the override is empty, the merged result is the base instance itself rather than a
      // copy, so setModifiedTime below changes the shared base.
      if (overrideSchedule.isEmpty()) {
         mergedSchedule = baseSchedule;
      } else {
         mergedSchedule = (WorkSchedule) baseSchedule.clone();
         mergedSchedule.mergeFrom(overrideSchedule);
      }
      mergedSchedule.setModifiedTime(overrideSchedule.getModifiedTime());
   }

   /**
    * returns merged version of all settings
    */
   public WorkSchedule getMergedSchedule() {
      if (mergedSchedule == null)
         computeMerged();
      return mergedSchedule;
   }

   /**
    * the resource's working schedule: the merged base and override settings, its own copy where
    * the merge is the shared base schedule itself (no override)
    */
   public WorkSchedule getWorkSchedule() {
      return getMergedSchedule() == baseSchedule ? (WorkSchedule) baseSchedule.clone() : getMergedSchedule();
   }

   /**
    * the base calendar the override settings apply to
    */
   public WorkSchedule getBaseCalendar() {
      return getBaseSchedule();
   }

   public void setBaseCalendar(WorkSchedule baseCalendar) {
      setBaseSchedule(baseCalendar);
   }

   /**
    * the resource's own settings (the override of the base calendar)
    */
   public WorkSchedule getSchedule() {
      return getOverrideSchedule();
   }

   /**
    * the settings in effect: the base calendar merged with the override
    */
   public WorkSchedule getEffectiveSchedule() {
      return getMergedSchedule();
   }

   /**
    * binds the schedule to the sandbox: its base schedule is resolved against the sandbox's
    * work schedule list
    */
   public void setSandbox(Sandbox s) {
      resolveFromSandbox(s);
   }
}
