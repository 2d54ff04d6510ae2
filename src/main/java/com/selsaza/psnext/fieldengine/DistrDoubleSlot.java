package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.Slot;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *
 * A slot representing a distribution field slot.  The amount of the field data for this period is
 * the rate times the length of the slot.
 */
public class DistrDoubleSlot extends Slot
{

	public static final long serialVersionUID = 741527497382226210L;

	private double rate;

	public DistrDoubleSlot()
	{
		rate = 0.0;
	}

	public DistrDoubleSlot(double amount, Slot slot)
	{
		super(slot.getStart(), slot.getEnd());
		// Stores a rate, not the amount: 120 over a 60-unit slot gives rate 2. A zero-length slot
		// gives an infinite or NaN rate.
		this.rate = amount / getDuration();
	}

	public DistrDoubleSlot(DistrDoubleSlot copyfrom)
	{
		super(copyfrom); // will have start & end of copyfrom
		this.rate = copyfrom.rate;
	}


	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// version
		out.writeInt(0);

		// superclass
		super.writeExternal(out);
		out.writeDouble(rate);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		// version
		input.readInt();
		// read in superclass
		super.readExternal(input);
		// read in this object
		rate = input.readDouble();
	}


	/**
	 * The amount for the whole slot: the rate times the duration.
	 */
	public double getAmount()
	{
		return rate * getDuration();
	}

	/**
	 * The amount in the overlap of this slot with the given times.
	 * @param start
	 * @param end
	 */
	public double amountBetween(long start, long end)
	{
		// Only the overlapping part counts: rate 2 overlapping 15 units gives 30.
		return rate * overlapLength(start, end);
	}


	public double getRate()
	{
		return rate;
	}

	public void setRate(double amount)
	{
		// An unchanged rate records no undo entry.
		if (this.rate != amount) {
			recordUndo("DistrDoubleSlot setRate");
			this.rate = amount;
		}
	}


	@Override
	public Object clone()
	{
		return new DistrDoubleSlot(this);
	}

	@Override
	public boolean accepts4(Slot slot) {

		if (slot instanceof DistrDoubleSlot) {
			DistrDoubleSlot s2 = (DistrDoubleSlot)slot;
			return (this.rate == s2.rate);
		}
		return false;
	}


	public void recordUndo(String name)
	{

		// Undo is recorded only inside an active undo sequence; otherwise the change cannot be
		// undone.
		if (ExtUndoManager.getActiveManager() == null ||
				!ExtUndoManager.getActiveManager().isSequenceActive()) {
			return;
		}

		ExtUndoManager.getActiveManager().addUndo(new UndoDistrDoubleSlotEdit(name));
	}

	public static double getRateOf(DistrDoubleSlot slot) {
		return slot.rate;
	}
	public static double setRateOf(DistrDoubleSlot slot,double rate) {
		// Bypasses recordUndo so undo and redo do not record new entries.
		slot.rate=rate;
		return slot.rate;
	}



	class UndoDistrDoubleSlotEdit extends ExtUndo {

		public double previousRate;

		public UndoDistrDoubleSlotEdit(String presentationName) {
			super(presentationName);
			previousRate = getRateOf(DistrDoubleSlot.this);
		}

		/**
		 * Swapping lets one stored value serve both undo and redo.
		 */
		private void swapRate() {
			double temp = getRateOf(DistrDoubleSlot.this);
			setRateOf(DistrDoubleSlot.this,previousRate);
			previousRate = temp;
		}

		@Override
		public void undo() {
			super.undo();
			swapRate();
		}

		@Override
		public void redo() {
			super.redo();
			swapRate();
		}
	}


}
