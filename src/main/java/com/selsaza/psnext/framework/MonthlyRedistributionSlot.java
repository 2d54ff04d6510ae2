package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.Slot;

import java.util.TimeZone;

/**
 * A slot of a coarser time scale (quarter or year) whose amount, when entered, is spread evenly
 * over the months it covers (see DistrDoubleSlotList.putData). An amount for an overridable user
 * field is an override and is kept as entered, so such a slot is not redistributed.
 */
public class MonthlyRedistributionSlot extends Slot {
	private TimeScale timeScale;
	private TimeZone periodSource;
	private boolean redistribute;
	private boolean overridable;

	public MonthlyRedistributionSlot(long start, long end, TimeScale timeScale, TimeZone periodSource,
			boolean redistribute) {
		super(start, end);
		this.timeScale = timeScale;
		this.periodSource = periodSource;
		this.redistribute = redistribute;
	}

	public MonthlyRedistributionSlot(Slot slot, TimeScale timeScale, TimeZone periodSource, boolean redistribute) {
		this(slot.getStart(), slot.getEnd(), timeScale, periodSource, redistribute);
	}

	/** The time scale of the slot's period (quarter or year). */
	public TimeScale getTimeScale() {
		return timeScale;
	}

	/** The time zone the month boundaries are taken in. */
	public TimeZone getPeriodSource() {
		return periodSource;
	}

	public void setOverridable(boolean overridable) {
		this.overridable = overridable;
	}

	public boolean isOverridable() {
		return overridable;
	}

	/** True when an amount put into this slot is to be spread over its months. */
	public boolean isRedistributed() {
		return redistribute && !overridable;
	}
}
