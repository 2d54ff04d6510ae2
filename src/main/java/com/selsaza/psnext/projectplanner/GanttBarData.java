/*
 * Holds the computed values for one Gantt bar row: dates for the bar, baseline, totals, row, last
 * and tail positions, the progress split and shadow, plus one general work slot list and fourteen
 * typed slot lists. A value of -1 marks a date as unset. reset restores that state between uses
 * without reallocating the lists. The inner GanttBarSlotList reads the enclosing schedule, owner,
 * date window and gapped flag each time it is called. Because of this, setOwner or setGapped must
 * run before ranges are added for those settings to shape the slots.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.GappedWorkSlotList;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.framework.WorkSlotList;
import com.selsaza.psnext.util.AttributeSlot;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Verify;

import java.util.ArrayList;

/** GanttBarData is a container for the calculated values
  * of a Gantt bar row.
  */
public class GanttBarData {

  private FieldDataProvider dataProvider;
  private ExtIterator iterator;
  private ExtIterator secondaryIterator;
  /**
   * The date window that the slot lists clip ranges to in adjustStart and adjustEnd.
   */
  private long startTime, endTime;
  /**
   * When true, ranges go through the schedule-aware superclass path; when false, each range
   * becomes one slot.
   */
  private boolean gapped = true;
  /**
   * Each new slot is tagged with this object; when it is non-null, addRange fills gaps instead of
   * adding plainly.
   */
  private Object owner = null;
  private WorkSchedule schedule;

  private ArrayList items;
  private long barStart, barEnd;
  private long baseStart, baseEnd;
  private long totalStart, totalEnd;
  private long rowStart, rowEnd;
  private long lastStart, lastEnd;
  private long tailStart;
  private long spanLength;
  private boolean editing;
  private boolean dirty;
  private boolean visible;

  // progress split of the bar: the part before the complete-through date and the part after it
  private boolean completeFirst;
  private long completeThrough;
  private long earlyStart, earlyFinish;
  private long remainingStart;
  private long shadowStart, shadowEnd;
  private long actualFinish;
  private long resumeDate;

  // work slots
  private GanttBarSlotList workSlots;
  /**
   * Index i gates access to slotLists[i]; the constructor enables all fourteen.
   */
  private boolean[] enabledSlots;
  private GanttBarSlotList[] slotLists;

  public GanttBarData (WorkSchedule schd) {
    // The window runs from time 0 to the fixed end value, and the bar is gapped.
    this (schd, 0, 4102488000000L, true);  // noon UTC, January 1st 2100
  }

  public GanttBarData (WorkSchedule schd, long startTime, long endTime, boolean gapped) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.gapped = gapped;
    this.schedule = schd;
    workSlots = new GanttBarSlotList ();
    slotLists = new GanttBarSlotList [14];
    enabledSlots = new boolean [14];
    for (int ix = 0; ix < slotLists.length; ++ix) {
      slotLists[ix] = new GanttBarSlotList ();
      enabledSlots [ix] = true;
    }
    // Called so that every date field starts at -1 and all lists start empty.
    reset ();
  }

  /**
   * Fields not named here keep their values across a reset: the window, gapped, schedule, owner,
   * items, enabledSlots, totalStart and rowEnd.
   */
  public void reset () {
    dataProvider = null;
    iterator = null;
    secondaryIterator = null;
    barStart = -1;
    barEnd = -1;
    baseStart = -1;
    baseEnd = -1;
    totalEnd = -1;
    rowStart = -1;
    lastStart = -1;
    lastEnd = -1;
    tailStart = -1;
    spanLength = -1;
    editing = false;
    dirty = false;
    visible = true;
    completeFirst = false;
    completeThrough = -1;
    earlyStart = -1;
    earlyFinish = -1;
    remainingStart = -1;
    shadowStart = -1;
    shadowEnd = -1;
    actualFinish = -1;
    resumeDate = -1;
    workSlots.clear ();
    for (int ix = 0; ix < slotLists.length; ++ix) {
      slotLists[ix].clear ();
    }
  }

  /**
   * Despite the name, the slots are kept; adjacent slots in every list are merged. Emptying the
   * lists is done by reset.
   */
  public void clearSlots () {
    workSlots.mergeAdjacent ();
    for (int ix = 0; ix < slotLists.length; ++ix) {
      slotLists[ix].mergeAdjacent ();
    }
  }

  public ExtIterator getWorkSlotIterator () {
    return workSlots.iterator ();
  }
  public WorkSlotList getWorkSlots () {
    return workSlots;
  }

  public ExtIterator getSlotIterator (int slotType) {
    // Access to a disabled slot type fails the Verify check, and slotType must also be a valid
    // index into both arrays.
    Verify.check (enabledSlots[slotType]);
    return slotLists [slotType].iterator ();
  }
  public WorkSlotList getSlotList (int slotType) {
    Verify.check (enabledSlots[slotType]);
    return slotLists [slotType];
  }

  public void setEnabledSlots (boolean[] flags) {
    // The caller's array is stored as given, not copied, so later changes the caller makes to it
    // take effect here. A shorter array makes the higher slot types invalid for getSlotIterator
    // and getSlotList.
    enabledSlots = flags;
  }
  public boolean isSlotEnabled (int ix) {
    // Indexes past the array end count as disabled; with the default arrays, an index of 14
    // returns false instead of throwing.
    if (ix < enabledSlots.length) {
      return enabledSlots[ix];
    } else {
      return false;
    }
  }

  public void setDataProvider (FieldDataProvider newDataProvider) {
    dataProvider = newDataProvider;
  }
  public FieldDataProvider getDataProvider () {
    return dataProvider;
  }

  public void setIterator (ExtIterator iterator) {
    this.iterator = iterator;
  }
  public ExtIterator getIterator () {
    return iterator;
  }

  public void setBarStart (long barStart) {
    this.barStart = barStart;
  }
  public void setBarEnd (long barEnd) {
    this.barEnd = barEnd;
  }
  public long getBarStart () {
    return barStart;
  }
  public long getBarEnd () {
    return barEnd;
  }

  public void setTotalStart (long totalStart) {
    this.totalStart = totalStart;
  }
  public long getTotalStart () {
    return totalStart;
  }
  public void setTotalEnd (long totalEnd) {
    this.totalEnd = totalEnd;
  }
  public long getTotalEnd () {
    return totalEnd;
  }

  /** Sets the value of rowStart. */
  public void setRowStart (long newRowStart) {
    rowStart = newRowStart;
  }

  /** Returns the value of rowStart. */
  public long getRowStart () {
    return rowStart;
  }

  public void setBaseStart (long baseStart) {
    this.baseStart = baseStart;
  }
  public void setBaseEnd (long baseEnd) {
    this.baseEnd = baseEnd;
  }
  public long getBaseStart () {
    return baseStart;
  }
  public long getBaseEnd () {
    return baseEnd;
  }

  /** Returns the value of rowEnd. */
  public long getRowEnd () {
    return rowEnd;
  }

  /** Sets the value of rowEnd. */
  public void setRowEnd (long newRowEnd) {
    rowEnd = newRowEnd;
  }


  public boolean isVisible () {
    return visible;
  }

  public void setVisible (boolean newVisible) {
    this.visible = newVisible;
  }

  public void setLastStart (long lastStart) {
    this.lastStart = lastStart;
  }
  public long getLastStart () {
    return lastStart;
  }
  public void setLastEnd (long lastEnd) {
    this.lastEnd = lastEnd;
  }
  public long getLastEnd () {
    return lastEnd;
  }
  public void setTailStart (long tailStart) {
    this.tailStart = tailStart;
  }
  public long getTailStart () {
    return tailStart;
  }
  public long getSpanLength () {
    return spanLength;
  }

  public void setSpanLength (long value) {
    spanLength = value;
  }

  public void setEditing (boolean editing) {
    this.editing = editing;
  }

  public void setDirty (boolean dirty) {
    this.dirty = dirty;
  }

  public void setGapped (boolean state) {
    gapped = state;
  }

  public ExtIterator getSecondaryIterator () {
    return secondaryIterator;
  }

  public void setSecondaryIterator (ExtIterator secondaryIterator) {
    this.secondaryIterator = secondaryIterator;
  }

  public void setOwner (Object object) {
    owner = object;
  }

  public ArrayList getItems () {
    return items;
  }

  public void setItems (ArrayList items) {
    this.items = items;
  }

  /** True when the completed part is drawn from the bar start up to the complete-through date. */
  public boolean isCompleteFirst () {
    return completeFirst;
  }
  public void setCompleteFirst (boolean completeFirst) {
    this.completeFirst = completeFirst;
  }

  /** The date the work is complete through (-1 if none); splits the bar in two parts. */
  public long getCompleteThrough () {
    return completeThrough;
  }
  public void setCompleteThrough (long completeThrough) {
    this.completeThrough = completeThrough;
  }

  public long getEarlyStart () {
    return earlyStart;
  }
  public void setEarlyStart (long earlyStart) {
    this.earlyStart = earlyStart;
  }
  public long getEarlyFinish () {
    return earlyFinish;
  }
  public void setEarlyFinish (long earlyFinish) {
    this.earlyFinish = earlyFinish;
  }

  /** The start of the part of the bar after the complete-through date. */
  public long getRemainingStart () {
    return remainingStart;
  }
  public void setRemainingStart (long remainingStart) {
    this.remainingStart = remainingStart;
  }

  public long getShadowStart () {
    return shadowStart;
  }
  public long getShadowEnd () {
    return shadowEnd;
  }

  /** The actual finish (-1 if none: then it comes from the completion field). */
  public long getActualFinish () {
    return actualFinish;
  }
  public void setActualFinish (long actualFinish) {
    this.actualFinish = actualFinish;
  }

  /** The date work resumes after the complete-through date (-1 if none); between them is no work. */
  public long getResumeDate () {
    return resumeDate;
  }
  public void setResumeDate (long resumeDate) {
    this.resumeDate = resumeDate;
  }


  /**
   * An inner, non-static class, so every list shares the enclosing row's schedule, owner, window
   * and gapped flag.
   */
  class GanttBarSlotList extends GappedWorkSlotList {
    public GanttBarSlotList () {
      super (null); //schedule is supplied by getWorkSchedule
    }

    @Override
    public WorkSchedule getWorkSchedule () {
      return schedule;
    }

    /* Adds a slot for the given range, tagged with the owner. */
    @Override
    public void addRange (long start, long end) {
      // note if there is an owner, we will use a more selective fill algorithm
      AttributeSlot slot = new AttributeSlot (start, end, owner);
      if (owner != null) {
        fillGaps (slot);
      } else {
        super.addSlot (slot);
      }
    }

    /** Adjust the start time to fit the current date range */
    @Override
    public long adjustStart (long start, WorkSchedule schd) {
      // A start before the window is moved to schd.dayStartBefore(startTime), the day start that
      // this schedule computes from startTime; a start at or after startTime is returned
      // unchanged. The schd argument is used here, not the enclosing schedule.
      if (start < startTime) {
        start = schd.dayStartBefore (startTime);
      }
      return start;
    }

    @Override
    public long adjustEnd (long end, WorkSchedule schd) {
      // The end is clamped to endTime: with endTime 1000, an end of 1500 becomes 1000, while an
      // end of 800 is unchanged.
      if (end > endTime) {
        end = endTime;
      }
      return end;
    }

    @Override
    public void addScheduledRange (long start, long end, WorkSchedule schd) {
      if (gapped) {
        super.addScheduledRange (start, end, schd);
      } else {
        // In the ungapped case the range is not split by the schedule; it becomes one owner-tagged
        // slot through addRange.
        addRange (start, end);
      }
    }
  }

}
