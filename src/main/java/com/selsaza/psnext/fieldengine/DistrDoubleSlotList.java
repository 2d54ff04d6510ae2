package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.MonthlyRedistributionSlot;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.projectplanner.TimePeriodExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotIntersectionIterator;
import com.selsaza.psnext.util.SlotLinkedList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A list containing distribution slots. These slots represent a rate of field data distributed
 * over a period of time.
 */
public class DistrDoubleSlotList extends SlotLinkedList {

	public static final long serialVersionUID = 4280866983678184872L;

	public DistrDoubleSlotList()
	{
		super();
	}

	public DistrDoubleSlotList(DistrDoubleSlotList copyfrom)
	{
		super(copyfrom);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// version
		out.writeInt(2);

		// base
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		readVersioned(in);
	}

	/**
	 *
	 * @param in ObjectInput
	 * @return version (for internal use)
	 * @throws java.io.IOException in case of read error
	 */
	public int readVersioned(ObjectInput in) throws IOException, ClassNotFoundException {
		// version
		int version = in.readInt();

		// base
		super.readExternal(in);

		if (version < 2)
		{ // lists written before version 2 may carry an empty first and last slot
			Slot last = last();
			if (last != null && last.getEnd() == Long.MAX_VALUE &&
					getAmountIn(last) == 0)
			{
				Slot first = first();
				if (first != null &&
						first.getStart() == 0 &&
						getAmountIn(first) == 0)
				{ // remove both empty slots
					eraseRange(first.getStart(), first.getEnd(), false);
					if (!last.sameAs(first))   // a single slot is removed only once
						eraseRange(last.getStart(), last.getEnd(), false);
				}

			}
		}

		return version;
	}


	/**
	 * Get the amount within the given range as field data.
	 */
	public FieldData getFieldData(FieldSandbox sandbox, Slot range) {
		return new FieldDoubleData(sandbox, getAmountIn(range));
	}


	/**
	 * Return the amount represented by the DistrDoubleSlots between the start and
	 * end times.
	 * @param between Slot
	 * @return amount
	 */
	public double getAmountIn(Slot between)
	{
		double total = 0;
		ExtIterator iter = slotIterator();
		if (between != null) {
			long start = between.getStart();
			long end = between.getEnd();
			if (end > start) {
				iter.reset();
				while (iter.hasNext()) {
					DistrDoubleSlot dslot = (DistrDoubleSlot)iter.next();
					// Slots are in time order, so the scan stops at the first slot starting at or
					// after the range end. An empty or reversed range gives 0.
					if (dslot.getStart() >= end) break;
					total += dslot.amountBetween(start, end);
				}
			}
		} else { // no between,  use the entire list
			iter.reset();
			while (iter.hasNext()) {
				DistrDoubleSlot dslot = (DistrDoubleSlot)iter.current();
				iter.next();
				total += dslot.getAmount();
			}
		}
		return total;
	}



	/**
	 * Whether a slot of the list overlaps the range [start, finish).
	 */
	public boolean hasDataInRange(long start, long finish)
	{
		return countInRange(start, finish) > 0;
	}

	/**
	 * The span from the start of the first slot to the end of the last slot. If the
	 * list is empty, null is returned.
	 */
	public Slot getSlot(FieldSandbox sandbox)
	{
		Slot rslot = null;
		Slot first = first();
		if (first != null) {
			// Assumes slots are ordered and non-overlapping, so the first start and last end bound
			// the list.
			rslot = new Slot(first.getStart(), last().getEnd());
		}
		return rslot;
	}



	/**
	 * Put some data into a slot. A monthly redistribution slot may be split into
	 * month slots. <p>
	 *
	 * If the slot is null, the amount is spread at a constant rate over the existing slots.
	 * <p>
	 * CAUTION:    The dirty flag of the old field data may be reset by this method.
	 *
	 * @param amount the total amount for the Slot
	 * @param slot the slot to put or null
	 * @throws FieldPutDataException if the list covers no time
	 */
	public void putData(double amount,
			Slot slot, FieldData olddata) throws FieldPutDataException {

		if (slot != null)   //store the input data divided. constant rate
		{
			// Calls isDirty on olddata, so olddata must not be null when a slot is given.
			if (amount == 0 && olddata.isDirty()) {
				// a zero amount on dirty data removes the range instead of storing it
				eraseRange(slot.getStart(), slot.getEnd(), false);
				olddata.setDirty(false);
			} else {
				if (slot instanceof MonthlyRedistributionSlot) {
					MonthlyRedistributionSlot mrs = (MonthlyRedistributionSlot)slot;
					if (mrs.isRedistributed()) { // spread entire slot over the months
						// A quarter slot is split into 3 month shares, any other time scale into
						// 12: 1200 over a year gives 100 per month.
						double amount2 = amount / ((mrs.getTimeScale() == TimeScale.quarter) ? 3 : 12);
						// create intersection iterator of month slots
						ExtIterator mit =
							new TimePeriodExtIterator(TimeScale.month, mrs.getPeriodSource(), slot.getStart());
						ExtIterator[] iterators = new ExtIterator[] {
								mit, new OneObjectExtIterator(slot), };
						ExtIterator iter = new SlotIntersectionIterator(iterators);
						iter.reset();

						while (iter.hasNext()) {
							DistrDoubleSlot newslot = new DistrDoubleSlot(amount2, (Slot)iter.next());
							addSlot(newslot);
						}
						return; // added new slots
					}
				}

				addSlot(new DistrDoubleSlot(amount, slot));
			}
			return;
		}
		else //(slot==null) spread the amount over the existing slots
		{
			long duration = getTotalLength();
			// A list covering no time has no duration to divide by, so the lump sum is rejected
			// with an exception.
			if (duration > 0) { // prevent NaN value
				// One rate for all slots keeps the total equal to amount: 90 over 30 units gives
				// rate 3 everywhere.
				double rate = amount / duration;
				ExtIterator iter = slotIterator();
				iter.reset();
				DistrDoubleSlot distrslot;
				while (iter.hasNext()) {
					distrslot = (DistrDoubleSlot)iter.current();
					distrslot.setRate(rate);
					iter.next();
				}
				normalize();
			} else {
				throw new FieldPutDataException(FieldData.resources.getString("DistrLumpSumError"));
			}
		}
	}

}
