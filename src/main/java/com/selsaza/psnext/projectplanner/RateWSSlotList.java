package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This is a slot list containing RateWSSlot objects.
 */
public class RateWSSlotList extends RateSlotList {
	public static final long serialVersionUID = 1099355773601723056L;

	/**
	 * Constructs a default instance.
	 */
	public RateWSSlotList() {
	}

	/**
	 * Copy constructor.
	 */
	public RateWSSlotList(RateSlotList copy) {
		super(copy);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Format marker, read and ignored by readExternal.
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
		return new RateWSSlotList(this);
	}

	/**
	 * Resolves the work schedule of every rate slot against the given list.
	 * 
	 * @param cdfm
	 *            not used.
	 * @param localWorkSchedules
	 *            the work schedules to resolve against.
	 * @return true.
	 */
	public boolean initialize(Sandbox cdfm, AbsoluteSlotWorkScheduleList localWorkSchedules) {
		ExtIterator i = iterator();
		for (i.reset(); i.hasNext();) {
			RateWSSlot currentSlot = (RateWSSlot) i.next();
			// Each slot may change or add to the shared list, so slots resolved later can match
			// schedules added by earlier ones.
			currentSlot.resolveWorkSchedule(localWorkSchedules);
		}
		return true;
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
	@Override
	public long findFinishTime(long startTime, double work) {
		if (work == 0) {
			return getStart();
		}
		ExtIterator i = iterator();
		for (i.reset(); i.hasNext();) {
			// The iterator is read with current and only moved by next at the end of the loop, so
			// every path through the body must reach that call.
			RateWSSlot currentSlot = (RateWSSlot) i.current();
			if (startTime < currentSlot.getEnd()) {
				if (startTime > currentSlot.getStart()) {
					work -= currentSlot.getAmountBetween(startTime, currentSlot.getEnd());
				} else {
					work -= currentSlot.getAmount();
				}
				if (work == 0) {
					return currentSlot.getEnd();
				} else if (work < 0) {
					// The overshoot divided by the rate is work time, so the schedule turns it
					// into a calendar time back from the slot end instead of plain subtraction.
					return currentSlot.getWorkSchedule().findWorkEndDefault(currentSlot.getEnd(), (long) (work / currentSlot.getRate()));
				}
			}
			i.next();
		}
		return getEnd();
	}
}
