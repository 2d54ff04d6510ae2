package com.selsaza.psnext.framework;

import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.mywork.TimesheetSlotList;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.HashMap;
import java.util.Map;

/**
 * The ranges of time the timesheets of a sandbox's resources cover. A kind is a mask of the slot
 * lists of a timesheet taken into the range: 1 its main slots, 2 its other slots (3 both).
 */
public class TimesheetPeriods {
    private final Sandbox sandbox;
    /** The ranges of kind 3 worked out by preload, by resource internal id (null: no timesheet). */
    private final Map<Long, Slot> preloaded = new HashMap<Long, Slot>();

    public TimesheetPeriods(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /** Works out the ranges of every resource of the iterator at once, for getSlot(res, 3). */
    public void preload(ExtIterator resources) {
        resources.reset();
        while (resources.hasNext()) {
            Object o = resources.next();
            if (o instanceof LaborResource) {
                LaborResource res = (LaborResource) o;
                preloaded.put(Long.valueOf(res.getInternalId()), computeSlot(res, 3));
            }
        }
    }

    /** The range the resource's timesheets cover in the slot lists of the kind; null when none. */
    public Slot getSlot(LaborResource res, int kind) {
        Long key = Long.valueOf(res.getInternalId());
        if (kind == 3 && preloaded.containsKey(key))
            return preloaded.get(key);
        return computeSlot(res, kind);
    }

    private Slot computeSlot(LaborResource res, int kind) {
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        for (ExtIterator it = sandbox.getTimesheetHash().iteratorForResource(res); it.hasNext();) {
            TimesheetObject ts = (TimesheetObject) it.next();
            if (ts.getResourceId() != res.getInternalId())
                continue;
            TimesheetSlotList[] lists = { (kind & 1) != 0 ? ts.getSlotList() : null, (kind & 2) != 0 ? ts.getOtherSlotList() : null };
            for (TimesheetSlotList list : lists) {
                if (list == null || list.count() == 0)
                    continue;
                start = Math.min(start, list.getStart());
                end = Math.max(end, list.getEnd());
            }
        }
        return start <= end ? new Slot(start, end) : null;
    }
}
