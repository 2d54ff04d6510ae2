package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.Slot;

/**
 * Work slot list that takes a work schedule into account when adding ranges.
 */
public class GappedWorkSlotList extends WorkSlotList {

	public static final long serialVersionUID = 1L;
	
	private WorkSchedule workSchedule;
	
	public GappedWorkSlotList() {
		this(null);
	}
	
	public GappedWorkSlotList(WorkSchedule wsList) {
		super();
		this.workSchedule = wsList;
	}
	
	public WorkSchedule getWorkSchedule() {
		return workSchedule;
	}

	public long adjustStart(long start, WorkSchedule workSchedule)  {
		return start;
	}

	public long adjustEnd(long end, WorkSchedule workSchedule) {
		return end;
	}
	
	@Override
	public void addScheduledRange(long _start, long _end, WorkSchedule ws) {

		// The adjust hooks return their input here. When subclasses override them, start after end
		// adds nothing and a range of length zero is kept as it is.
		_start = adjustStart(_start, ws);
		_end = adjustEnd(_end, ws);
		if (_start < _end) {
			WorkSchedule wsl = getWorkSchedule();
			long start = _start;

			// This splits the range across the days where ws starts a new work day and the list's
			// own schedule also has a day start inside that day. Each piece ends at the end of
			// ws's previous day.
			if (ws != wsl) {
				long wsStart = -1;
				long wslStart = -1;
				long de;
				// walk the range day by day (86400000 ms per day)
				for (long ds = _start - _start % 86400000L; ds < _end; ds = de) {
					de = ds + 86400000L;
					if ( wsStart < ds ) {
						wsStart = ws.dayStartBefore( ds );
					}
					if ( wsStart >= de && start < de ) {
						if ( wslStart < ds) {
							wslStart = wsl!= null ? wsl.dayStartBefore( ds ) : ds;
						}
						if (wslStart < de) {
							long dee = ws.endOfDay( Math.min(ds,_end) );
							if ( start < dee ) {
								addRange( start, dee );
							}
							start = wsStart;
						}
					}
				}
			}

			if ( start < _end ) {
				addRange( start, _end );
			}
		} else if ( _start == _end ) {
			addRange( _start, _end );
		}
	}

	
	/**
	 * Returns true if you can combine the two slots, taking the work
	 * schedule into account if there is one
	 * 
	 * @param firstSlot first slot
	 * @param secondSlot second slot
	 */
	@Override
	public boolean canMerge(Slot firstSlot, Slot secondSlot) {	
		
		if(firstSlot.accepts4(secondSlot) ) {
			// if there is a work schedule then consider it
			WorkSchedule wsl = getWorkSchedule();
			if( wsl != null ) {
				// Slots merge across a gap only when the schedule has no work within it.
				return ! wsl.hasWorkBefore( firstSlot.getEnd(), secondSlot.getStart() );
			} else {
				// With no work schedule, slots merge only when the first one ends at or after the
				// second.
				return firstSlot.endsAtOrAfter(secondSlot);
			}
		}
		
		return false;
	}
}
