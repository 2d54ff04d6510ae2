package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.Slot;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is the same as RateSlot but it additionally computes the "length" of the rate as the length corresponding to work (time for which there is work according to a 
 * given WorkSchedule.)
 */
public class RateWSSlot extends RateSlot {
	public static final long serialVersionUID = 4745980575622403336L;
	/**
	 *	This field represents the work schedule that determines the work time.
	 */
	private WorkSchedule workSchedule;

	/**
	 * Constructs an empty rate slot.
	 */
	public RateWSSlot() {
		workSchedule = null;
	}

	/**
	 * Constructs a rate slot with a work schedule to compute the length of the rate.
	 */
	public RateWSSlot(long startTime, long endTime, WorkSchedule aWorkSchedule, double r) {
		super(startTime, endTime, r);
		workSchedule = aWorkSchedule;
	}

	/**
	 * Copy constructor.
	 */
	public RateWSSlot(RateWSSlot copy) {
		super(copy);
		workSchedule = copy.workSchedule;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		super.writeExternal(out);
		// The work schedule is written after the rate, so readExternal must read it last.
		out.writeObject(workSchedule);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();
		super.readExternal(in);
		workSchedule = (WorkSchedule) in.readObject();
	}

	/**
	 * Replaces the work schedule with a matching one of the given list, or adds it to the list when none matches.
	 */
	public boolean resolveWorkSchedule(AbsoluteSlotWorkScheduleList localWorkSchedules) {
		// A schedule already in the list is kept; otherwise a matching one from the list replaces
		// it, so slots share schedule objects.
		if (!localWorkSchedules.contains(workSchedule)) {
			// Find the worksched that matches the range of this slot in the passed-in list.
			WorkSchedule fnd = localWorkSchedules.findMatchingInRange(workSchedule, getStart(), getEnd());
			if (fnd != null) {
				// Goes through setWorkSchedule so the change is recorded for undo.
				setWorkSchedule(fnd);
			} else {
				// No match was found. Add the worksched as is to the passed-in list.
				localWorkSchedules.addSchedule(workSchedule);
			}
		}
		return true;
	}

	/**
	 * Accessor for the work schedule.
	 * 
	 * @return the work schedule.
	 */
	public WorkSchedule getWorkSchedule() {
		return workSchedule;
	}

	/**
	 * Modifier for the work schedule.
	 */
	public void setWorkSchedule(WorkSchedule ws) {
		if (workSchedule != ws) {
			recordUndo("RateWSSlot setWorkSchedule");
			workSchedule = ws;
		}
	}

	/**
	 * Sets the end of this slot from its work schedule, counting the given length from its start.
	 */
	public void truncateTo(long mill) {
		// The length counts work time from the start, so the end can lie further away than mill in
		// calendar time.
		setEnd(workSchedule.nextWorkStart(getStart(), mill, false));
	}

	/**
	 * Uses its work schedule to compute the length of its duration.
	 * 
	 * @return the duration of this rate slot according to a work schedule, ignoring any conflict.
	 */
	@Override
	public long getDuration() {
		// Duration is work time by the schedule, not elapsed time, so getAmount only counts
		// working periods.
		return workSchedule.workMillisBetweenDefault(getStart(), getEnd());
	}

	/**
	 * Returns the work time of this slot within a given range of time, according to its work schedule.
	 */
	@Override
	public long overlapLength(long startMill, long endMill) {
		// The period is first clipped to this slot; an empty or outside period gives zero.
		startMill = Math.max(getStart(), startMill);
		endMill = Math.min(getEnd(), endMill);
		if (startMill < endMill) {
			return workSchedule.workMillisBetweenDefault(startMill, endMill);
		} else {
			return 0;
		}
	}

	/**
	 * Overrides Object.clone and returns a the same type with one level of clone.
	 */
	@Override
	public Object clone() {
		return new RateWSSlot(this);
	}

	/**
	 * Also true for a RateWSSlot when neither work schedule has work between the end of this slot and the start of the other.
	 */
	@Override
	public boolean endsAtOrAfter(Slot savedSlot) {
		if (super.endsAtOrAfter(savedSlot)) {
			return true;
		} else if (savedSlot instanceof RateWSSlot) {
			// A gap with no work in either schedule counts as touching, so slots split only by
			// non-working time can still be joined.
			return !workSchedule.hasWorkBefore(getEnd(), savedSlot.getStart()) && !((RateWSSlot) savedSlot).workSchedule.hasWorkBefore(getEnd(), savedSlot.getStart());
		} else {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean accepts4(Slot proposed) {
		if (super.accepts4(proposed) && proposed instanceof RateWSSlot) {
			// Merging also needs the very same schedule object, not just an equal one.
			return workSchedule == ((RateWSSlot) proposed).workSchedule;
		} else {
			return false;
		}
	}

	/**
	 * Recomputes the start and end of this slot from its work schedule, keeping its duration.
	 */
	@Override
	public void onReset() {
		// Duration is read before the start moves, since it depends on the old start and end.
		long duration = getDuration();
		// The start snaps to the next work time only for slots with work.
		setStart(workSchedule.nextWorkStart(getStart(), 0, duration > 0));
		// The end is recomputed from the new start so the slot keeps the same work time.
		setEnd(workSchedule.nextWorkStart(getStart(), duration, false));
	}

	/**
	 * Records an undo edit for this slot when an undo sequence is active.
	 */
	@Override
	public void recordUndo(String undoName) {
		if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
			// Records the schedule as well as the rate, so one undo restores both.
			ExtUndoManager.getActiveManager().addUndo(new UndoRateWSSlotEdit(undoName));
		}
	}

	/**
	 * Used by UndoRateWSSlotEdit.
	 */
	public static WorkSchedule getWorkScheduleOf(RateWSSlot thePSRateWSSlot) {
		return thePSRateWSSlot.workSchedule;
	}

	/**
	 * Used by UndoRateWSSlotEdit.
	 */
	public static WorkSchedule setWorkScheduleOf(RateWSSlot thePSRateWSSlot, WorkSchedule newValue) {
		thePSRateWSSlot.workSchedule = newValue;
		return newValue;
	}

	/**
	 * Undoes changes to the work schedule as well as to the rate.
	 */
	class UndoRateWSSlotEdit extends UndoRateSlotEdit {
		/**
		 * The work schedule swapped in on undo and redo.
		 */
		public WorkSchedule savedWorkSchedule;

		/**
		 * Constructor.
		 */
		public UndoRateWSSlotEdit(String name) {
			super(name);
			// The superclass constructor already saved the rate; this adds the schedule.
			savedWorkSchedule = getWorkScheduleOf(RateWSSlot.this);
		}

		/**
		 * This is a helper method for undo and redo.
		 */
		private void swapWorkSchedule() {
			WorkSchedule curValue = getWorkScheduleOf(RateWSSlot.this);
			RateWSSlot.setWorkScheduleOf(RateWSSlot.this, savedWorkSchedule);
			savedWorkSchedule = curValue;
		}

		/**
		 * Undo the edit.
		 */
		@Override
		public void undo() {
			super.undo();
			swapWorkSchedule();
		}

		/**
		 * Redo the edit.
		 */
		@Override
		public void redo() {
			super.redo();
			swapWorkSchedule();
		}
	}
}
