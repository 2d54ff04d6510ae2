/*
 * Holds an assignment's remaining work as rate slots whose times are work-time offsets from the
 * task start, and converts between those offsets and absolute dates through the assignment's work
 * schedule. The schedule, task start, task finish and rate iterator all come from the assignment
 * field, so it must be set before nearly any method is called. Absolute ranges become offsets
 * through getWorkSlot before the base class sums work. AbsSlotIterator maps offsets back to
 * absolute dates for overlap and cost. adjustRange and closeGaps move slots in place and merge
 * neighbours, toggling each slot's undo flag around every change.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotIntersectionIterator;
import com.selsaza.psnext.util.Verify;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RemainingRateSlotList
	extends RateSlotList
	implements RemainingSlots
{
	public static final long serialVersionUID = -1599279437259090420L;

	/**
	 * Source of the schedule, task window, rate iterator and marked state; it is null after the
	 * no-argument constructor, and every schedule or task query dereferences it.
	 */
	private Assignment assignment;
	
	public RemainingRateSlotList() {
		assignment = null;
	}
	
	public RemainingRateSlotList(Assignment assignment) {
		this.assignment = assignment;
	}
	
	public RemainingRateSlotList(RemainingRateSlotList other) {
		super(other);
		this.assignment = other.assignment;
	}
	
	public void setAssignment(Assignment assignment) {
		this.assignment = assignment;
	}
	
	/**
	 * The leading 0 is a format marker; readExternal must read the marker, the base state and the
	 * assignment in this same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		super.writeExternal(out);
		out.writeObject(assignment);			
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();
		super.readExternal(in);
		assignment = (Assignment) in.readObject();
	}
	
	public Object clone() {
		return new RemainingRateSlotList(this);
	}
	
	public WorkSchedule getSchedule() {
		return assignment.resolveWorkSchedule();
	}
	
	public long getTaskStart() {
		return assignment.getTaskStart();
	}
	
	public long getTaskFinish() {
		return assignment.getTaskFinish();
	}
	
	/**
	 * On an empty list this returns the task start; otherwise it passes the task start and the
	 * first slot's offset to nextWorkStart, with the flag true only when some slot has length.
	 */
	public long getRemainingDuration() {
		long taskStart = assignment.getTaskStart();
		if (isEmpty2())
			return taskStart;
		return getSchedule().nextWorkStart(
			taskStart, getStart(), getTotalLength() > 0);
	}

	/**
	 * These four helpers return timeB unchanged when the list is empty and otherwise ignore it.
	 */
	public long getWorkIn(long timeA, long timeB) {
		if (isEmpty2())
			return timeB;
		return getSchedule().nextWorkStart(timeA, 0, getTotalLength() > 0);
	}

	public long getDurationIn(long timeA, long timeB) {
		if (isEmpty2())
			return timeB;
		long end = getEnd();
		return getSchedule().prevWorkEnd(timeA, -end, end == 0);
	}

	public long getRemainingIn(long timeA, long timeB) {
		if (isEmpty2())
			return timeB;
		return getSchedule().nextWorkStart(timeA, getEnd(), false);
	}

	public long getGapIn(long timeA, long timeB) {
		if (isEmpty2())
			return timeB;
		return getSchedule().prevWorkEnd(timeA, 0, getTotalLength() > 0);
	}

	/**
	 * Rejects quickly when the range misses the task window or the task is marked; the walk then
	 * stops at the first absolute slot starting at or after end, so it relies on slots being in
	 * ascending order.
	 */
	public boolean overlaps2(long start, long end) {
		long scheduleStart = getTaskStart();
		if (scheduleStart < end && getTaskFinish() > start &&
			(!assignment.isTaskMarked()))
		{
			ExtIterator it = getIterator();
			it.toFirst();
			while (it.hasNext()) {
				Slot slot = (Slot) it.current();
				if (slot.getStart() >= end)
					return false;
				if (slot.overlaps(start, end))
					return true;
				it.next();
			}
		}
		return false;
	}
	
	/**
	 * Growing appends a zero-rate slot over the new tail, so end 10 moved to 12 adds RateSlot(10,
	 * 12, 0.0); shrinking restricts the list to drop [endTime, end).
	 */
	public void setEnd(long endTime) {
		long end = getEnd();
		if (endTime != end) {
			if (endTime > end)
				add2(new RateSlot(end, endTime, 0.0));
			else
				restrict(endTime, end);
		}
	}
	
	/**
	 * Negative totals clamp to 0; growing from length 8 to 10 moves the end by 2, while shrinking
	 * asks getEndAfter(0, totalHours) for the new end.
	 */
	public void setTotalWork(long totalHours) {
		totalHours = Math.max(0, totalHours);
		long length = getTotalLength();
		if (totalHours != length) {
			long end = getEnd();
			if (totalHours > length)
				end += totalHours - length;
			else
				end = getEndAfter(0, totalHours);
			setEnd(end);
		}
	}
	
	public void setRateValue(double rateVal) {
		setTotalAmount(rateVal);
	}
	
	public double getRateValue() {
		return getTotalWork();
	}
	
	// Translates the absolute range into work time counted from the task start.
	public Slot getWorkSlot(long start, long end) {
		// The begin is clamped to the task start, so the result starts at the work time from task
		// start to that point and spans the work time to end; null when the range misses the task
		// window.
		long taskStart = getTaskStart();
		if (taskStart < end && getTaskFinish() > start) {
			long s = Math.max(start, taskStart);
			WorkSchedule sched = getSchedule();
			long relBegin = sched.workMillisBetweenDefault(
				taskStart, s);
			long relEnd = relBegin + 
				sched.workMillisBetweenDefault(s, end);
			return new Slot(relBegin, relEnd);
		}
		return null;
	}
	
	public double getAmountIn(long start, long end) {
		Slot slot = getWorkSlot(start, end);
		if (slot != null)
			return getWorkBetween(slot.getStart(), slot.getEnd());
		return 0.0;
	}

	public double getAverageRateBetween(long start, long end) {
		Slot slot = getWorkSlot(start, end);
		if (slot != null)
			return super.getAverageRateBetween(slot.getStart(), slot.getEnd());
		return 0.0;
	}
	
	/**
	 * Counts at most two entries of the rate iterator; with two or more it intersects absolute
	 * work slots with the dated rate slots and sums work millis times slot rate times dated value,
	 * reading the rate and value from the member iterators at each piece. With fewer it multiplies
	 * the total work by the rate at time 0, and a null rate iterator yields 0.
	 */
	public FieldCostData getCostData() {
		double total = 0.0;
		ExtIterator sit = assignment.getRateIterator();
		if (sit != null) {
			int i = 0;
			sit.toFirst();
			while (i < 2 && sit.hasNext()) {
				++i;
				sit.next();
			}
			if (i >= 2) {
				WorkSchedule ws = getSchedule();
				ExtIterator[] lst = { 
						getIterator(), 
						sit 
						};
				SlotIntersectionIterator iu = 
					new SlotIntersectionIterator(lst);
				iu.toFirst();
				while (iu.hasNext()) {
					Slot sl = (Slot) iu.current();
					total += ws.workMillisBetweenDefault(
						sl.getStart(), sl.getEnd()) * 
					((AbsSlotIterator)lst[0]).getRate() *
					((DatedDoubleSlot)lst[1].current()).getValue(); 
					iu.next();
				}
			} else {
				total = getRateValue() * assignment.getRateAt(0);
			}
		}
		return new FieldCostData(null, total);
	}

	/**
	 * Same calculation as getCostData, with a third iterator clipping pieces to [start, end] and a
	 * fallback that prices only the amount inside the range.
	 */
	public FieldCostData getCostBetween(long start, long end) {
		double total = 0.0;
		if (getTaskStart() < end && getTaskFinish() > start) {
			ExtIterator sit = assignment.getRateIterator();
			if (sit != null) {
				int i = 0;
				sit.toFirst();
				while (i < 2 && sit.hasNext()) {
					++i;
					sit.next();
				}
				if (i >= 2) {
					WorkSchedule ws = getSchedule();
					
					ExtIterator[] lst = {
							getIterator(),
							sit,
							new OneObjectExtIterator(new Slot(start, end))
					};
					SlotIntersectionIterator iu =
						new SlotIntersectionIterator(lst);
					
					iu.toFirst();
					while (iu.hasNext()) {
						Slot sl = (Slot) iu.current();
						total += ws.workMillisBetweenDefault(
							sl.getStart(), sl.getEnd()) *
							((AbsSlotIterator)lst[0]).getRate() *
							((DatedDoubleSlot)lst[1].current()).getValue();
						iu.next();
					}
				} else {
					total = getAmountIn(start, end) * 
						assignment.getRateAt(0);
				}
			}
		}
		return new FieldCostData(null, total);
	}

	/**
	 * Acts only when start is at or after the task start and end is not before start; finish after
	 * start pushes the period later, before start pulls it earlier, equal changes nothing.
	 */
	public boolean adjustRange(long start, long end, long finish) {
		boolean modified = false;
		if (start >= assignment.getTaskStart() && end >= start) {
			if (finish > start)
				modified = extendRange(start, end, finish);
			else if (finish < start)
				modified = shrinkRange(start, end, finish);
		}
		return modified;
	}
	
	/**
	 * Example in offsets: slots [0,3),[3,5),[6,9), start 2, end 5, finish 4 give first [0,3), last
	 * [3,5), limiting slot [6,9); shift 2 would carry last to 7, so it is cut to 1. First splits
	 * into [0,2) and [2,3), the moved pieces become [3,4) and [4,6), and [6,9) merges into last if
	 * accepts4 allows.
	 */
	private boolean extendRange(long start, long end, long finish) {
		boolean modified = false;
		// Each slot change runs with the slot's undo flag set to this value, then restores the
		// slot's own flag.
		boolean cachedUndo = isReverse();
		long taskStart = assignment.getTaskStart();
		start = getSchedule().workMillisBetweenDefault(taskStart, start);
		end = getSchedule().workMillisBetweenDefault(taskStart, end);
		finish = getSchedule().workMillisBetweenDefault(taskStart, finish);
		Verify.check(start >= 0 && end >= 0 && finish >= 0);
		ExtListIterator it = listIterator();
		if (finish > start) {
			RateSlot first = null;
			ExtListIterator rem = null;
			RateSlot last = null;
			RateSlot moribund = null;
			ExtListIterator killList = null;
			it.toFirst();
			while (it.hasNext()) {
				RateSlot sl = (RateSlot)it.next();
				// A zero-length slot sitting exactly at start still counts as the first slot.
				if (first == null) {
					if (start < sl.getEnd() ||
						(start == sl.getEnd() && start == sl.getStart()))
					{
						first = sl;
						rem = (ExtListIterator)it.clone();
						last = sl;
					}
				} else if (end > sl.getStart() ||
						(end == sl.getStart() && end == sl.getEnd()))
				{
					last = sl;
				} else {
					moribund = sl;
					killList = (ExtListIterator)it.clone();
					break;
				}
			}
			
			if (first != null && last != null) {
				long shift = finish - start;
				if (moribund != null && 
					last.getEnd() + shift > moribund.getStart())
				{
					shift = moribund.getStart() - last.getEnd();
				}
				if (shift > 0) {
					if (start > first.getStart()) {
						long curEnd = first.getEnd();
						boolean mk1 = first.isUndoEnabled();
						first.setUndoEnabled(cachedUndo);
						first.setEnd(start);
						first.setUndoEnabled(mk1);
						// When first and last are the same slot, last must become the split-off
						// copy so the shift loop stops on it.
						boolean uu = (first == last);
						first = (RateSlot)first.clone();
						first.setStart(start);
						first.setEnd(curEnd);
						rem.add(first);
						if (uu)
							last = first;
						// we inserted a second slot and, 
						// if last is first,
						// we want to affect the last one
						// and not the first one
					}
					boolean rez = false;
					it.toFirst();
					while (it.hasNext()) {
						RateSlot sl = (RateSlot)it.next();
						if (!rez && sl == first)
							rez = true;
						if (!rez)
							continue;
						boolean mk2 = sl.isUndoEnabled();
						sl.setUndoEnabled(cachedUndo);
						sl.shift(shift);
						sl.setUndoEnabled(mk2);
						if (sl == last)
							break;
					}
					modified = true;
					if (moribund != null) {
						Verify.check(last.getEnd() <= moribund.getStart());
						if (last.getEnd() == moribund.getStart() &&
							moribund.accepts4(last))
						{
							boolean mk2 = last.isUndoEnabled();
							last.setUndoEnabled(cachedUndo);
							last.setEnd(moribund.getEnd());
							last.setUndoEnabled(mk2);
							killList.remove();
						}
					}
				}
			}
		}
		return modified;
	}
	
	/**
	 * Mirror of extendRange, walking backward. Example: slots [0,2),[4,6),[6,8), start 5, end 7,
	 * finish 3 give shift 2; first splits into [6,7) and [7,8), [6,7) moves to [4,5) and [4,6) to
	 * [2,4), which touches [0,2) and may merge with it.
	 */
	private boolean shrinkRange(long start, long end, long finish) {
		boolean modified = false;
		boolean cachedUndo = isReverse();
		long taskStart = assignment.getTaskStart();
		start = getSchedule().workMillisBetweenDefault(taskStart, start);
		end = getSchedule().workMillisBetweenDefault(taskStart, end);
		finish = getSchedule().workMillisBetweenDefault(taskStart, finish);
		if (finish < 0)
			finish = 0;
		Verify.check(start >= 0 && end >= 0);
		ExtListIterator it = listIterator();
		if (finish < start) {
			RateSlot first = null;
			ExtListIterator rem = null;
			RateSlot last = null;
			RateSlot moribund = null;
			ExtListIterator killList = null;
			it.toLast();
			while (it.hasPrevious()) {
				RateSlot sl = (RateSlot)it.previous();
				if (first == null) {
					if (end > sl.getStart() ||
						(end == sl.getStart() && end == sl.getEnd()))
					{
						first = sl;
						rem = (ExtListIterator)it.clone();
						last = sl;
					}
				} else if (start < sl.getEnd() || 
						(start == sl.getEnd() && start == sl.getStart()))
				{
					last = sl;
				} else {
					moribund = sl;
					killList = (ExtListIterator)it.clone();
					break;
				}
			}
			if (first != null && last != null) {
				long shift = start - finish;
				if (moribund != null && 
					last.getStart() - shift < moribund.getEnd())
				{
					shift = last.getStart() - moribund.getEnd();
				}
				// Caps the shift at last's start so no offset goes below zero.
				if (shift > last.getStart())
					shift = last.getStart();
				if (shift > 0) {
					if (end < first.getEnd()) {
						long curStart = first.getStart();
						boolean mk1 = first.isUndoEnabled();
						first.setUndoEnabled(cachedUndo);
						first.setStart(end);
						first.setUndoEnabled(mk1);
						boolean uu = (first == last);
						first = (RateSlot)first.clone();
						first.setEnd(end);
						first.setStart(curStart);
						rem.add(first);
						if (uu)
							last = first;
					}
					boolean rez = false;
					it.toLast();
					while (it.hasPrevious()) {
						RateSlot sl = (RateSlot)it.previous();
						if (!rez && sl == first)
							rez = true;
						if (!rez)
							continue;
						boolean mk2 = sl.isUndoEnabled();
						sl.setUndoEnabled(cachedUndo);
						sl.setStart(sl.getStart() - shift);
						sl.setEnd(sl.getEnd() - shift);
						sl.setUndoEnabled(mk2);
						if (sl == last)
							break;
					}
					modified = true;
					if (moribund != null) {
						Verify.check(last.getStart() >= moribund.getEnd());
						if (last.getStart() == moribund.getEnd() &&
							moribund.accepts4(last))
						{
							boolean mk2 = last.isUndoEnabled();
							last.setUndoEnabled(cachedUndo);
							last.setStart(moribund.getStart());
							last.setUndoEnabled(mk2);
							killList.remove();
						}
					}
				}
			}
		}
		return modified;
	}
	
	/**
	 * Pulls the first slot back to offset 0 and each later slot back to the previous end;
	 * [2,4),[6,8) become [0,2),[2,4), and the second is folded into the first when accepts4
	 * allows.
	 */
	public boolean closeGaps() {
		boolean modified = false;
		boolean cachedUndo = isReverse();
		Slot previous = null;
		ExtIterator it = iterator();
		it.toFirst();
		while (it.hasNext()) {
			Slot sl = (Slot)it.next();
			long delta = sl.getStart() - (previous != null ? 
				previous.getEnd() : 0);
			if (delta > 0) {
				boolean mk1 = sl.isUndoEnabled();
				sl.setUndoEnabled(cachedUndo);
				sl.shift(-delta);
				sl.setUndoEnabled(mk1);
				modified = true;
				if (previous != null && sl.accepts4(previous)) {
					boolean mk2 = previous.isUndoEnabled();
					previous.setUndoEnabled(cachedUndo);
					previous.setEnd(sl.getEnd());
					previous.setUndoEnabled(mk2);
					it.remove();
					// The merged slot becomes previous so the next gap is measured from its new
					// end.
					sl = previous;
				}
			}
			previous = sl;
		}
		return modified;
	}
	
	/**
	 * A single slot at offset 0 with zero total length also counts as empty.
	 */
	public boolean isEmpty() {
		int i = count();
		return (i == 0 || i == 1 && getStart() == 0 && 
			getTotalLength() == 0);
	}
	
	public ExtIterator getIterator() {
		return new AbsSlotIterator(assignment.getTaskStart());
	}
	
	/**
	 * current() fills and returns one shared Slot, so a caller that keeps a result must copy it
	 * before advancing.
	 */
	public class AbsSlotIterator extends ExtIteratorAdapter {
		private long start;
		private ExtIterator iterator;
		private Slot slot;
		
		public AbsSlotIterator(long start) {
			this.start = start;
			iterator = RemainingRateSlotList.this.iterator();
			slot = new Slot();
		}
		
		/**
		 * Clones the underlying iterator so the copy advances independently, and gives the copy
		 * its own Slot.
		 */
		public AbsSlotIterator(AbsSlotIterator it) {
			this.start = it.start;
			this.iterator = (ExtIterator)it.iterator.clone();
			this.slot = new Slot();
		}
		
		@Override
		public void toFirst() {
			iterator.toFirst();
		}

		@Override
		public Object next() {
			// Returns the shared slot filled for the current position, then advances.
			Object rez = current();
			iterator.next();
			return rez;
		}
		
		public double getRate() {
			return ((RateSlot)(iterator.current())).getRate();
		}
		
		@Override
		public Object current() {
			Slot sl = (Slot)iterator.current();
			WorkSchedule sched = getSchedule();
			slot.setStart(sched.nextWorkStart(start, sl.getStart(), 
				sl.getDuration() > 0));
			slot.setEnd(sched.nextWorkStart(slot.getStart(), sl.getDuration(), 
				false));
			return slot;
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}
		
		@Override
		public Object clone() {
			return new AbsSlotIterator(this);
		}
	}
}
