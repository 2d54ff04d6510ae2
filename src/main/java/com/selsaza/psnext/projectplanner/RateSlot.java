package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.Slot;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class extends Slot with the rate at which work happens over its duration (a 64 bit double.) A slot linked list containing a
 * number of RateSlots is a RateSlotList.
 */
public class RateSlot extends Slot {
	public static final long serialVersionUID = 5885263852619492312L;
	/**
	 * This field represents the rate at which work happens in this rate slot.
	 */
	private double rate;

	/**
	 * Constructs an empty rate slot.
	 */
	public RateSlot() {
		rate = 0;
	}

	/**
	 * Constructs a rate slot with the given period and rate.
	 */
	public RateSlot(long startTime, long endTime, double r) {
		super(startTime, endTime);
		rate = r;
	}

	/**
	 * Copy constructor (only one level of copy.)
	 */
	public RateSlot(RateSlot copy) {
		super(copy);
		rate = copy.rate;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The leading int is a format marker that readExternal reads and discards; both sides must
		// keep the same field order, marker first, then the Slot fields, then the rate.
		out.writeInt(0);
		super.writeExternal(out);
		out.writeDouble(rate);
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
		rate = in.readDouble();
	}

	/**
	 * Modifier for the rate field.
	 */
	public void setRate(double r) {
		// Equal rates record no undo, so repeated sets of the same value leave no empty edits in
		// the undo sequence.
		if (getRate() != r) {
			// The undo edit captures the old rate in its constructor, so it must be recorded
			// before the field changes.
			recordUndo("RateSlot setRate");
			rate = r;
		}
	}

	/**
	 * Accessor for the rate field.
	 * 
	 * @return the rate.
	 */
	public double getRate() {
		return rate;
	}

	/**
	 * Computes the amount of work done on this rate slot, assuming it doesn't depend on calendar.
	 * 
	 * @return the amount of work given the duration and rate.
	 */
	public double getAmount() {
		// Work is rate times duration, e.g. a rate of 0.5 over 8 hours gives 4 hours of work;
		// subclasses may redefine duration.
		return rate * getDuration();
	}

	/**
	 * Computes the amount of work done in a specified period.
	 * 
	 * @return the amount of work given the period and the rate of the slot.
	 */
	public double getAmountBetween(long startTime, long endTime) {
		return rate * overlapLength(startTime, endTime);
	}

	/**
	 * Overrides Object.clone and returns an instance of RateSlot.
	 */
	@Override
	public Object clone() {
		return new RateSlot(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean accepts4(Slot proposed) {
		if (proposed instanceof RateSlot) {
			// Adjacent slots can only be merged when their rates are exactly equal; any other slot
			// type is refused.
			return rate == ((RateSlot) proposed).rate;
		}
		return false;
	}

	/**
	 * Records an undo edit for this slot when an undo sequence is active.
	 */
	public void recordUndo(String undoName) {
		// Outside an active undo sequence, changes are made without any undo record.
		if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
			ExtUndoManager.getActiveManager().addUndo(new UndoRateSlotEdit(undoName));
		}
	}

	/**
	 * Used by UndoRateSlotEdit.
	 */
	public static double setRateOf(RateSlot thePSRateSlot, double newValue) {
		// Writes the field directly so undo and redo do not record a new undo edit.
		thePSRateSlot.rate = newValue;
		return newValue;
	}

	/**
	 * This is a base class. It may be extended to undo certain operations on the object.
	 */
	class UndoRateSlotEdit extends ExtUndo {
		/**
		 * The rate swapped in on undo and redo.
		 */
		public double savedRate;

		/**
		 * Constructor.
		 */
		public UndoRateSlotEdit(String name) {
			super(name);
			savedRate = getRate();
		}

		/**
		 * This is a helper method for undo and redo.
		 */
		private void swapRate() {
			double curValue = getRate();

			// Swapping the current and saved rates lets the same edit serve both undo and redo in
			// turn.
			RateSlot.setRateOf(RateSlot.this, savedRate);

			savedRate = curValue;
		}

		/**
		 * Undo the edit.
		 */
		@Override
		public void undo() {
			super.undo();
			swapRate();
		}

		/**
		 * Redo the edit.
		 */
		@Override
		public void redo() {
			super.redo();
			swapRate();
		}
	}
}
