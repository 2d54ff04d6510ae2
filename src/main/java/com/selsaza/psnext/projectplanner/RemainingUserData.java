package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * A class that holds onto a list of assignment remaining slots and provides
 * various functions to calculate sums.
 */
public class RemainingUserData
	implements UserData, Externalizable
{
	public static final long serialVersionUID = 1L;

	/**
	 * Remaining slots for main assignment.
	 */
	private RemList primary;
	
	/**
	 * List of extra assignment remaining slots.
	 */
	private ArrayList extra;
	
	public RemainingUserData() {
		primary = null;
		extra = null;
	}
	
	public RemainingUserData(long resourceId, RemainingRateSlotList remin) {
		primary = new RemList(resourceId, remin);
		extra = null;
	}
	
	/**
	 * Add more remaining slots.
	 * @param resourceId id of resource that owns the assignment
	 * @param remin list of remaining slots
	 */
	public void add(long resourceId, RemainingRateSlotList remin) {
		if (primary == null) {
			primary = new RemList(resourceId, remin);
		} else {
			if (extra == null) {
				extra = new ArrayList();
			}
			extra.add(new RemList(resourceId, remin));
		}
	}

	/**
	 * Version int first; readExternal must read the same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		out.writeObject(primary);
		out.writeObject(extra);
	}

	public void readExternal(ObjectInput in) 
		throws IOException, ClassNotFoundException
	{
		in.readInt();
		primary = (RemList) in.readObject();
		extra = (ArrayList) in.readObject();
	}
	
	/**
	 * Returns true if field data object is empty.
	 * In this case, it returns true if the remaining slots are null or empty.
	 */	
	@Override
	public boolean isEmpty() {
		// if primary assignment contains content
		if (primary != null && primary.count() > 0)
			return false;
		// if any extra assignment contains content
		if (extra != null) {
			for (int i = 0; i < extra.size(); ++i) {
				RemList rem = (RemList) extra.get(i);
				if (rem.count() > 0)
					return false;
			}
		}
		// got this far = it's empty
		return true;
	}
	
	/**
	 * Not implemented; always returns false.
	 */
	@Override
	public boolean putData(FieldSandbox sandbox, FieldData data, Slot slot)
		throws FieldPutDataException
	{
		return false;
	}
	
	private double valueIn(RemList rem, Slot slot) {
		return (slot == null) ? 
			rem.getRateValue() :
			rem.getAmountIn(slot.getStart(), slot.getEnd());
	}
	
	/**
	 * Return the amount of work in given range of time,
	 * or the whole amount if no range is given.
	 * @param range range of time over which to calculate
	 * @return work amount (in hour units)
	 */
	@Override
	public FieldData getData(FieldSandbox sandbox, Slot range) {
		// walk the primary
		double rez = (primary != null) ?
			valueIn(primary, range) : 0;
		// walk the extras
		if (extra != null) {
			for (int i = 0; i < extra.size(); ++i) {
				RemList rem = (RemList) extra.get(i);
				rez += valueIn(rem, range);
			}
		}
		return new FieldEffortData(sandbox, rez, TimeScale.hour);
	}
	
	/**
	 * Return a slot representing the entire range of remaining slots.
	 * @return date range
	 */
	@Override
	public Slot getSlot(FieldSandbox sandbox) {
		// Start at opposite extremes so that when every list is empty, last stays below first and
		// null is returned.
		long first = Long.MAX_VALUE;
		long last = Long.MIN_VALUE;
		if (primary != null && primary.count() > 0) {
			first = Math.min(first, primary.getStartTime());
			last = Math.max(last, primary.getEndTime());
		}
		if (extra != null) {
			for (int i = 0; i < extra.size(); ++i) {
				RemList rl = (RemList) extra.get(i);
				if (rl.count() > 0) {
					first = Math.min(first, rl.getStartTime());
					last = Math.max(last, rl.getEndTime());
				}
			}
		}
		return (last >= first) ? new Slot(first, last) : null;
	}
	
	/**
	 * Tells if it is possible to cut the object between the two given dates.
	 * In other words, this tells if the object contains any assignment slot
	 * at all between the two dates.
	 */
	@Override
	public boolean hasDataInRange(long start, long end) {
		// primary is null until a list is added.
		if (primary != null && primary.hasSlotOverlap(start, end))
			return true;
		if (extra != null)
			for (int i = 0; i < extra.size(); ++i)
				if (((RemList) extra.get(i)).hasSlotOverlap(start, end))
					return true;
		return false;
	}
	
	/**
	 * Not implemented.
	 */
	public Object clone() {
		return null;
	}
	
	/**
	 * Inner class that extends RemainingRateSlotList and resolves
	 * its work schedule through the sandbox.
	 */
	static class RemList
		extends RemainingRateSlotList
		implements Externalizable
	{
		public static final long serialVersionUID = 1L;
		
		private WorkSchedule schedule;
		private long taskStart;
		private long taskFinish;
		private long resourceId;
		
		public RemList() {
			resourceId = -1;
		}
		
		public RemList(long resourceId, RemainingRateSlotList remList) {
			super(remList);
			this.setAssignment((Assignment)null);
			this.schedule = remList.getSchedule();
			this.taskStart = remList.getTaskStart();
			this.taskFinish = remList.getTaskFinish();
			this.resourceId = resourceId;
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			// Version 1 adds resourceId; version 0 streams leave it at -1.
			out.writeInt(1);
			super.writeExternal(out);
			WorkSchedule.writeRef(out, schedule);
			out.writeLong(taskStart);
			out.writeLong(taskFinish);
			out.writeLong(resourceId);
		}

		public void readExternal(ObjectInput in) 
			throws IOException, ClassNotFoundException
		{
			int ver = in.readInt();
			super.readExternal(in);
			schedule = WorkSchedule.readRef(in);
			taskStart = in.readLong();
			taskFinish = in.readLong();
			if (ver >= 1) {
				resourceId = in.readLong();
			}
		}
		
		public WorkSchedule getSchedule() {
			return schedule;
		}
		public long getTaskStart() {
			return taskStart;
		}
		public long getTaskFinish() {
			return taskFinish;
		}
		
		/**
		 * Get the absolute start time of the remaining slots.
		 * @return start time
		 */
		public long getStartTime() {
			Slot slot = first();
			// Returns 0 when the list has no slots.
			return slot != null ? getSchedule().nextWorkStart(
				getTaskStart(), slot.getStart(), true) : 0;
		}
		
		/**
		 * Get the absolute end time of the remaining slots.
		 * @return end time
		 */
		public long getEndTime() {
			Slot slot = last();
			return slot != null ? getSchedule().nextWorkStart(
				getTaskStart(), slot.getEnd(), true) : 0;
		}
		
		/**
		 * Return whether we potentially overlap the interval.
		 * @param start Start time of interval
		 * @param finish Finish time of interval
		 */
		public boolean overlapsRange(long start, long finish) {
			return !isEmpty2() && getEndTime() >= start &&
				getStartTime() < finish;
		}
		
		public ExtIterator getIterator() {
			return new RemainingRateSlotList.AbsSlotIterator(
				getTaskStart());
		}

		/**
		 * Returns true if the given absolute time range overlaps at least
		 * one slot in the remaining work list.
		 * @param start Start time
		 * @param finish Finish time
		 */
		public boolean hasSlotOverlap(long start, long finish) {
			if (overlapsRange(start, finish)) {
				ExtIterator it = getIterator();
				it.toFirst();
				while (it.hasNext()) {
					// Iteration is in start order, so the loop stops at the first slot starting at
					// or after finish.
					Slot sl = (Slot) it.next();
					if (sl.getStart() >= finish)
						return false;
					if (sl.overlaps(start, finish))
						return true;
				}
			}
			return false;
		}

		/**
		 * Resolve things based on the information provided by the sandbox.
		 */
		public boolean resolveWith(FieldSandbox sandbox) {
			if (resourceId != -1) {
				LaborResource resource = 
					(LaborResource) ((Sandbox)sandbox).getResources().findById(
						resourceId);
				if (resource != null) {
					schedule = resource.getWorkSchedule();
					return true;
				}
			}
			// if we get here, then resolve the work schedule from the sandbox
			schedule = sandbox.getWorkScheduleList().findSchedule(
				schedule, true);
			return true;
		}
	}
	
	@Override
	public boolean isCompatible(FieldSandbox sandbox, FieldDataProvider pvd, Field fld) {
		// set the work schedule references for the remaining list
		if (primary != null)
			primary.resolveWith(sandbox);
		if (extra != null) {
			for (int i = 0; i < extra.size(); ++i) {
				((RemList) extra.get(i)).resolveWith(sandbox);
			}
		}
		return true;
	}

	@Override
	public void validate(FieldSandbox sandbox, ValidateRequirements reqs) {
		// nothing to do here
	}
}
