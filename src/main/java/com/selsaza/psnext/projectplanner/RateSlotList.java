package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.SlotLinkedList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class extends the SlotLinkedList to give it a variable bandwidth usage meaning.
 */
public class RateSlotList extends SlotLinkedList {
	public static final long serialVersionUID = 6523140933880399887L;

	/**
	 * Constructs a default instance.
	 */
	public RateSlotList() {
	}

	/**
	 * Copy constructor.
	 */
	public RateSlotList(RateSlotList copy) {
		super(copy);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Format marker, read and ignored by readExternal; writer and reader must stay in step.
		out.writeInt(0);
		super.writeExternal(out);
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
	}

	/**
	 * Overrides Object.clone and returns one level of cloning.
	 */
	@Override
	public Object clone() {
		return new RateSlotList(this);
	}

	/**
	 * Checks whether this slot list overlaps with a period.
	 * 
	 * @return true iff this slot list overlaps with period.
	 */
	public boolean overlaps2(long startTime, long endTime) {
		return overlaps(startTime, endTime);
	}

	/**
	 * Computed as the sum of the amount of work in each slot over the total length of this slot list.
	 * 
	 * @return the total amount of work.
	 */
	public double getTotalWork() {
		double result = 0;
		ExtIterator i = iterator();
		for (i.reset(); i.hasNext();) {
			RateSlot currentSlot = (RateSlot) i.next();
			result += currentSlot.getAmount();
		}
		return result;
	}

	/**
	 * Computes the amount of work done between two times.
	 */
	public double getWorkBetween(long startTime, long endTime) {
		double result = 0;
		// The early check skips the walk when the period misses every slot.
		if (intersects(startTime, endTime)) {
			ExtIterator i = iterator();
			for (i.reset(); i.hasNext();) {
				RateSlot currentSlot = (RateSlot) i.next();
				// Slots are walked in time order, so once a slot starts at or after the end time
				// no later slot can add work.
				if (currentSlot.getStart() >= endTime) {
					break;
				}
				result += currentSlot.getAmountBetween(startTime, endTime);
			}
		}
		return result;
	}

	/**
	 * Assuming that this slot list represents a rate series.
	 * 
	 * @return the average rate.
	 */
	public double getAverageRate() {
		long totalLenth = getTotalLength();
		if (totalLenth > 0) {
			// Work is divided by the total slot length, not by the span from first start to last
			// end, so gaps between slots do not lower the average.
			return getTotalWork() / totalLenth;
		}
		return 0;
	}

	/**
	 * Assuming that this slot list represents a rate series.
	 * 
	 * @return the average rate.
	 */
	public double getAverageRateBetween(long startTime, long endTime) {
		long overlapLenth = overlapLength(startTime, endTime);
		if (overlapLenth > 0) {
			return getWorkBetween(startTime, endTime) / overlapLenth;
		}
		return 0;
	}

	/**
	 * Sets the rate of every slot and merges the adjacent slots.
	 */
	public void setRate(double rate) {
		ExtIterator i = iterator();
		for (i.reset(); i.hasNext();) {
			RateSlot currentSlot = (RateSlot) i.next();
			currentSlot.setRate(rate);
		}
		// After every slot takes the same rate, neighbouring slots become mergeable and are
		// joined.
		mergeAdjacent();
	}

	/**
	 * Sets a uniform rate so that the total length holds the given amount.
	 */
	public void setTotalAmount(double totalAmount) {
		long totalLength = getTotalLength();
		// An empty list, or one of zero total length, keeps its rates untouched instead of
		// dividing by zero.
		if (totalLength > 0) {
			setRate(totalAmount / totalLength);
		}
	}

	/**
	 * Returns the time at which an amount of work is reached.
	 * 
	 * @param startTime
	 *            from where the work will start being done.
	 * @param work
	 *            the amount of work to do.
	 * @return the time when the work is done, or the start of the slot list when there is no work. If the total amount of work doesn't
	 *         suffice to perform the work, it returns the end time of the slot list.
	 */
	public long findFinishTime(long startTime, double work) {
		if (work == 0) {
			// No work finishes at the list start, not at the given start time.
			return getStart();
		}
		ExtIterator i = iterator();
		for (i.reset(); i.hasNext();) {
			RateSlot currentSlot = (RateSlot) i.next();
			if (startTime >= currentSlot.getEnd()) {
				continue;
			}
			if (startTime > currentSlot.getStart()) {
				work -= currentSlot.getAmountBetween(startTime, currentSlot.getEnd());
			} else {
				work -= currentSlot.getAmount();
			}
			if (work == 0) {
				return currentSlot.getEnd();
			} else if (work < 0) {
				// work is negative here, so this steps back from the slot end by the overshoot
				// divided by the rate; e.g. an overshoot of 2 at rate 0.5 moves back 4 ms.
				return currentSlot.getEnd() + (long) (work / currentSlot.getRate());
			}
		}
		// Not enough work in the list: the finish time is the end of the list.
		return getEnd();
	}

	/**
	 * @return true iff the rate is uniform throughout the slot list
	 */
	public boolean hasUniformRate() {
		// Lists of zero or one slot count as uniform.
		if (count() > 1) {
			double rate = 0;
			boolean initializing = true;
			ExtIterator i = iterator();
			for (i.reset(); i.hasNext();) {
				RateSlot currentSlot = (RateSlot) i.next();
				if (initializing) {
					rate = currentSlot.getRate();
					initializing = false;
				} else if (rate != currentSlot.getRate())
					return false;
			}
		}
		return true;
	}

}
