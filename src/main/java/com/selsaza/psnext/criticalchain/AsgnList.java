/*
 * Keeps a linked list of AsgnListData entries, each spanning a start and a finish tied to an
 * assignment and an origAssignment. Entries are ordered by start, or by midpoint when the map's
 * midpointMode is set. Entries come in through addAssignment or mergeFrom. coalesce then splits
 * overlapping entries at their boundaries, folds equal spans together and joins compatible
 * touching spans, and it ends with checkOrder, which in debug mode forbids overlap. normalize
 * collapses the list into one spanning entry. computeLag walks entries backward, summing buffers
 * into a lag and marking them dirty until clearVisited resets them.
 */
package com.selsaza.psnext.criticalchain;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

public class AsgnList extends LinkedNodeList<AsgnListData> {
    public Sandbox sandbox;
    public AsgnMapData mapData;
    public Object owner;
    /**
     * Read from the sandbox preferences once at construction, so this list never sees later
     * preference changes. addAssignment uses its mode, and computeLag uses its mode and its
     * interleave setting.
     */
    public SynchronizeProjectsDialog.SyncPreference syncPreference;

    public AsgnList(Sandbox sb, AsgnMapData d, Object owner) {
        this.sandbox = sb;
        this.mapData = d;
        this.owner = owner;
        this.syncPreference = sb.getPreferences().getSyncPreference();
    }

    public CritChain critChain() {
        return mapData.getCritChain();
    }

    /**
     * Each entry releases its index before the list is emptied. clearList(false) empties the list
     * without that step.
     */
    @Override
    public void clear() {
        clearList(true);
    }

    public void clearList(boolean doRelease) {
        if (doRelease) {
            releaseAll();
        }

        super.clear();
    }

    public void releaseAll() {
        ExtListIterator<AsgnListData> iter = extListIterator();
        
        for (iter.toFirst(); iter.hasNext();) {
            AsgnListData data = (AsgnListData) iter.next();
            data.releaseIndex();
        }
    }

    /**
     * A sync counts as pending when the map has no sync target. computeLag uses this to decide
     * which entry goes first in its canMerge call.
     */
    public boolean isSyncPending() {
        return mapData.map.syncInfo.target == null;
    }

    /**
     * Calls reallocate on every entry and leaves the dirty flags alone; clearVisited is the method
     * that resets those.
     */
    public void clearAllVisited() {
        ExtListIterator<AsgnListData> iter = extListIterator();
        
        for (iter.toFirst(); iter.hasNext();) {
            AsgnListData data = (AsgnListData) iter.next();
            data.reallocate();
        }
    }

    /**
     * The entry is placed before its buffer is set. insertSorted compares only start, finish or
     * midpoint, so the position does not depend on the buffer.
     */
    public AsgnListData addAssignment(Assignment asgn) {
        AsgnListData data = new AsgnListData(sandbox, this, owner, asgn);
        insertSorted(data);

        data.buffer = CritChain.computeDurationMetric(asgn.getTask(),
                syncPreference.getMode(), 1.0);

        return data;
    }

    /**
     * Scans backward from the tail and places d right after the first entry it finds whose key d
     * does not precede, or at the head if none qualifies. In start mode, ties on start are decided
     * by finish, and equal keys keep insertion order. With entries (0,4),(5,8),(9,12) and d=(5,9),
     * the scan passes (9,12), stops at (5,8) because 9 >= 8, and d lands between them. In midpoint
     * mode only a strictly smaller midpoint stops the scan, so d goes before entries with an equal
     * midpoint.
     */
    public void insertSorted(AsgnListData d) {
        try {
            boolean added = false;
            
            ExtListIterator<AsgnListData> iter = extListIterator();
            
            for (iter.toLast(); iter.hasPrevious();) {
                // The clone is taken before previous(), so it still sits after data, and add
                // inserts d directly behind data.
                ExtListIterator<AsgnListData> add_iter = (ExtListIterator<AsgnListData>) iter.clone();
                AsgnListData data = (AsgnListData) iter.previous();

                if (!mapData.map.midpointMode) {
                    // Start stuff
                    if ((d.start > data.start)
                            || ((d.start == data.start) && (d.finish >= data.finish))) {
                        add_iter.add(d);
                        added = true;

                        break;
                    }
                } else {
                    // Midpoint stuff
                    if (d.midpoint > data.midpoint) {
                        add_iter.add(d);
                        added = true;

                        break;
                    }
                }
            }

            if (!added) {
                addFirst2(d);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Walks forward on a copy, so iter itself does not move. It inserts d before the first entry
     * with a strictly later start, or appends d when there is none. Only start is compared, so d
     * follows every entry with an equal start. The check requires that d does not start before the
     * entry iter points at.
     */
    public void insertAfter(ExtListIterator<AsgnListData> iter, AsgnListData d) {
        try {
            boolean added = false;
            Verify.check((d.start >= iter.peekNext().start));

            ExtListIterator<AsgnListData> add_iter = (ExtListIterator<AsgnListData>) iter.clone();

            while (add_iter.hasNext()) {
                AsgnListData data = add_iter.peekNext();

                if (d.start < data.start) {
                    add_iter.add(d);
                    added = true;
                    break;
                }

                add_iter.next();
            }

            if (!added) {
                addLast2(d);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Merges src into this list by (start, finish), as in a merge-sort step, with this list's
     * entry first on ties. It then empties src and coalesces the result. Example: this list holds
     * (0,5),(10,15) and src holds (3,8). (0,5) is kept, and (3,8) is added before (10,15), giving
     * (0,5),(3,8),(10,15), which coalesce then splits where spans overlap.
     */
    public void mergeFrom(AsgnList src) {
        // In debug mode both inputs must already be ordered without overlap, even though the
        // merged list may overlap until coalesce runs.
        checkOrder();
        src.checkOrder();

        ExtListIterator<AsgnListData> dst_iter = extListIterator(), src_iter =
            src.extListIterator();

        while (dst_iter.hasNext() || src_iter.hasNext()) {
            AsgnListData dst = null;

            if (dst_iter.hasNext()) {
                dst = dst_iter.peekNext();
            }

            AsgnListData src_data = null;

            if (src_iter.hasNext()) {
                src_data = src_iter.peekNext();
            }

            boolean advance = true;

            // Each source entry gets setList(this) before it is placed here, so it passes
            // checkOrder's owner check.
            if ((dst == null) && (src_data != null)) {
                src_data.setList(this);
                dst_iter.replaceItem(src_data);
                src_iter.next();
                advance = false;
            } else if ((src_data != null) && (dst != null)) {
                if ((dst.start < src_data.start)
                        || ((dst.start == src_data.start) && (dst.finish <= src_data.finish))) {
                    advance = false;
                    dst_iter.next();
                } else {
                    src_data.setList(this);
                    dst_iter.add(src_data);
                    src_iter.next();
                    advance = false;
                }
            }

            // Reached only after src is exhausted; from here the loop just walks dst to its end.
            if (advance) {
                if (dst_iter.hasNext()) {
                    dst_iter.next();
                } else {
                    break;
                }
            }
        }

        // Passing false keeps releaseIndex from being called on entries that now belong to this
        // list.
        src.clearList(false);

        coalesce(true);
    }

    /**
     * computeLag marks entries dirty and stops at the first dirty one, so those entries stay out
     * of later lag sums until this resets them.
     */
    public void clearVisited() {
        ExtListIterator<AsgnListData> iter = extListIterator();
        
        for (iter.toFirst(); iter.hasNext();) {
            AsgnListData data = (AsgnListData) iter.next();

            data.dirty = false;
        }
    }

    /**
     * Removes overlaps with two iterators: iter sits before the current entry data, and iter_it
     * sits one entry ahead at data_it. An overlap is cut at the inner boundary, and the shared
     * piece is folded into data with absorb, keeping the larger buffer. Example: [0,10] over [4,6]
     * is cut into [0,4] and a tail [4,10]. The original [4,6] then absorbs the [4,6] part of that
     * tail, leaving [0,4],[4,6],[6,10].
     */
    public void coalesce(boolean isMapCompress) {
        try {
            AsgnListData last = null;

            ExtListIterator<AsgnListData> iter = extListIterator(), iter_it =
                extListIterator();

            iter.toFirst();
            iter_it.toFirst();

            if (iter_it.hasNext()) {
                iter_it.next();
            }

            while (iter.hasNext() && iter_it.hasNext()) {
                AsgnListData data = (AsgnListData) iter.peekNext(),
                        data_it = (AsgnListData) iter_it.peekNext();

                Verify.check(((data != null) && (data_it != null)));
                Verify.check((data.start <= data_it.start));

                // Joins last into data when last ends exactly where data starts, data starts
                // strictly before data_it, and isCompatible allows it. data takes last's start and
                // assignment, the buffers add (3 and 5 give 8), and with isMapCompress rank
                // becomes the larger of the two. last is then removed, and its predecessor, if
                // any, becomes the new last.
                if (last != null) {
                    if ((last.finish == data.start)
                            && (data.start < data_it.start) && last.isCompatible(data)) {
                        Verify.check(iter.hasPrevious() && (iter.peekPrevious() == last));
                        // Steps back onto last so that remove deletes last, leaving iter again
                        // just before data.
                        iter.previous();

                        data.start = last.start;
                        data.assignment = last.assignment;

                        Verify.check(((data.assignment != null) && (data.origAssignment != null)));

                        if (isMapCompress) {
                            data.rank = Math.max(data.rank, last.rank);
                        }

                        data.buffer = data.buffer + last.buffer;

                        last.releaseIndex();
                        iter.remove();
                        last = null;

                        if (iter.hasPrevious()) {
                            last = (AsgnListData) iter.peekPrevious();
                        }
                    }
                }

                // data overlaps data_it. Since entries are ordered by start, either data starts
                // earlier or both start together.
                if (data.finish > data_it.start) {
                    // Cuts data at data_it.start: the tail [data_it.start, data.finish] becomes a
                    // new entry after data_it, and data now ends where data_it begins, so data
                    // becomes last and iter advances. The new tail and data_it then share a start
                    // and are handled on a later pass.
                    if (data.start < data_it.start) {
                        AsgnListData new_data = new AsgnListData(data,
                                data_it.assignment, data.origAssignment,
                                data_it.start, data.finish);

                        // Steps past data_it so the new tail goes in after it; when data_it is the
                        // final entry, replaceItem is called instead of add. previous then moves
                        // iter_it back.
                        iter_it.next();

                        if (iter_it.hasNext()) {
                            iter_it.add(new_data);
                        } else {
                            iter_it.replaceItem(new_data);
                        }

                        iter_it.previous();

                        data.finish = data_it.start;
                        data.origAssignment = data_it.assignment;
                        data.split(new_data);

                        if (isMapCompress) {
                            new_data.rank = data.rank;
                        }

                        last = data;
                        data = null;
                    } else {
                        // Same start, and data runs longer. data's part beyond data_it.finish is
                        // split off and placed by start with insertAfter, then data absorbs
                        // data_it, which is released and removed. data stays current and is
                        // compared again with its new neighbour.
                        if (data.finish > data_it.finish) {
                            AsgnListData new_data = new AsgnListData(data,
                                    data_it.origAssignment, data.origAssignment,
                                    data_it.finish, data.finish);
                            insertAfter(iter_it, new_data);

                            data.finish = data_it.finish;
                            data.origAssignment = data_it.origAssignment;
                            data.split(new_data);

                            if (isMapCompress) {
                                new_data.rank = data.rank;
                            }

                            data.absorb(data_it);
                            data.buffer = Math.max(data.buffer, data_it.buffer);

                            if (isMapCompress) {
                                // With isMapCompress, ranks add plus one, so ranks 0 and 0 give 1,
                                // and ranks 2 and 1 give 4.
                                data.rank += data_it.rank + 1;
                            }

                            data_it.releaseIndex();
                            iter_it.next();
                            iter_it.remove();
                        } else if (data.finish < data_it.finish) {
                            AsgnListData new_data = new AsgnListData(data_it,
                                    data.origAssignment, data_it.origAssignment,
                                    data.finish, data_it.finish);
                            insertAfter(iter_it, new_data);

                            data_it.finish = data.finish;
                            data_it.origAssignment = data.origAssignment;
                            data_it.split(new_data);

                            if (isMapCompress) {
                                new_data.rank = data_it.rank;
                            }

                            data.absorb(data_it);

                            data.buffer = Math.max(data.buffer, data_it.buffer);

                            if (isMapCompress) {
                                data.rank += data_it.rank + 1;
                            }

                            data_it.releaseIndex();
                            iter_it.next();
                            iter_it.remove();
                        } else {
                            Verify.check(
                                    ((data.start == data_it.start) && (data.finish == data_it.finish)));
                            data.absorb(data_it);
                            data.buffer = Math.max(data.buffer, data_it.buffer);
                            data.origAssignment = data_it.origAssignment;

                            if (isMapCompress) {
                                data.rank += data_it.rank + 1;
                            }

                            data_it.releaseIndex();
                            iter_it.next();
                            iter_it.remove();
                        }
                    }
                } else {
                    // No overlap, so data is settled and becomes last for the next join check.
                    last = data;
                    data = null;
                }

                if (data == null) {
                    iter.next();
                }

                // iter_it is rebuilt one entry ahead of iter after every pass, because the steps
                // above may have inserted or removed entries.
                iter_it = (ExtListIterator<AsgnListData>) iter.clone();

                if (iter_it.hasNext()) {
                    iter_it.next();
                }
            }

            // see if need to merge last loose end
            if (iter.hasNext() && (last != null)) {
                // The loop ends once data has no successor, so the final entry is joined with last
                // here. The rules are the same as inside the loop, without the comparison against
                // data_it.
                AsgnListData data = (AsgnListData) iter.peekNext();

                if ((last.finish == data.start) && last.isCompatible(data)) {
                    Verify.check((iter.peekPrevious() == last));
                    data.start = last.start;
                    data.assignment = last.assignment;

                    Verify.check(((data.assignment != null) && (data.origAssignment != null)));

                    if (isMapCompress) {
                        data.rank = Math.max(data.rank, last.rank);
                    }

                    data.buffer = data.buffer + last.buffer;

                    last.releaseIndex();
                    iter.previous();
                    iter.remove();
                    last = null;
                }
            }

            // In debug mode this verifies that the result has no overlapping entries.
            checkOrder();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Does nothing unless debug mode is on. Each entry must belong to this list and start no
     * earlier than the previous entry's finish, so entries may touch but never overlap. Its start
     * must equal the start or finish of its assignment's interval, and its finish must equal the
     * start or finish of its origAssignment's interval.
     */
    public void checkOrder() {
        if (Util.isDebugMode()) {
            // -1 lets the first entry start at zero or any later time.
            long last = -1;
            ExtListIterator<AsgnListData> iter = extListIterator();
            
            for (iter.toFirst(); iter.hasNext();) {
                AsgnListData data = (AsgnListData) iter.next();

                Verify.check((data.list == this));
                Verify.check((data.start >= last));
                last = data.finish;

                Verify.check(((data.start == data.assignment.getInterval().getStart()) || (data.start == data.assignment.getInterval()
                                                                                .getFinish())));
                Verify.check(((data.finish == data.origAssignment.getInterval().getStart()) || (data.finish == data.origAssignment.getInterval()
                                                                                                  .getFinish())));
            }
        }
    }

    /**
     * Replaces all entries with one entry running from the earliest start, taking that entry's
     * assignment, to the latest finish, taking that entry's origAssignment; an empty list is left
     * as it is. Each source goes to res.allocate along with the span res had before that source
     * widened it. clear then releases the old entries' indexes before res is added.
     */
    public void normalize() {
        if (size() == 0) {
            return;
        }

        checkOrder();

        AsgnListData res = new AsgnListData(sandbox, this, owner, null);

        ExtListIterator<AsgnListData> iter = extListIterator();
        AsgnListData src_data;

        for (iter.toFirst(); iter.hasNext();) {
            src_data = iter.next();

            Verify.check((src_data.assignment != null));
            Verify.check((src_data.origAssignment != null));

            long res_start = res.start;
            long res_finish = res.finish;

            // A negative finish means nothing has been folded in yet, so the first source's own
            // bounds are passed to allocate.
            if (res_finish < 0) {
                res_start = src_data.start;
                res_finish = src_data.finish;
            }

            if (src_data.start < res.start) {
                res.start = src_data.start;
                res.assignment = src_data.assignment;
            }

            if (src_data.finish > res.finish) {
                res.finish = src_data.finish;
                res.origAssignment = src_data.origAssignment;
            }

            res.allocate(src_data, res_start, res_finish);
        }

        clear();
        addFirst2(res);

        Verify.check((res.assignment.getInterval() != null));
        Verify.check((res.origAssignment.getInterval() != null));
    }

    /**
     * Returns a non-negative lag for new_data, built from the entries up to the one after iter and
     * passed through CritChain.adjustForCalendar. Interleave mode sums buffers across many
     * entries, while the other mode uses a single entry's buffer.
     */
    public long computeLag(ExtListIterator<AsgnListData> iter, WorkSchedule calend,
        AsgnListData new_data) {
        try {
            long pred_lag = 0;

            checkOrder();

            if (syncPreference.isInterleave()) {
                long gap_sum = 0;
                long gap_end = -1;

                Verify.check((syncPreference.getMode() != 0));

                // The copy is stepped one entry forward, so the backward walk includes the entry
                // after iter and iter itself does not move.
                ExtListIterator<AsgnListData> iter_tmp = (ExtListIterator<AsgnListData>) iter.clone();
                // iterate to compute all gaps from start to current
                iter_tmp.next();

                // Walks toward the head and stops early at the first dirty entry. Each visited
                // entry is marked dirty, so a later call stops there until clearVisited runs.
                while (iter_tmp.hasPrevious()) {
                    AsgnListData data = (AsgnListData) iter_tmp.peekPrevious();

                    Verify.check(((gap_end < 0) || (data.finish <= gap_end)));

                    if (data.dirty) {
                        break;
                    }

                    AsgnListData e0;
                    AsgnListData e1;

                    // When a sync is pending, the existing entry goes first in canMerge and the
                    // unassigned new_data second; otherwise the order is reversed.
                    if (isSyncPending()) {
                        Verify.check(!new_data.isAssigned());
                        e0 = data;
                        e1 = new_data;
                    } else {
                        Verify.check(new_data.isAssigned());
                        e0 = new_data;
                        e1 = data;
                    }

                    // An entry that can merge with new_data adds no buffer.
                    long buffer = e0.canMerge(e1) ? 0 : data.getBufferLength();

                    long gap = 0;

                    if (gap_end >= 0) {
                        gap = calend.workMillisBetweenDefault(data.finish, gap_end);
                    }

                    // only consider positive sums of gaps
                    gap_sum = gap_sum + (buffer - gap);

                    // A negative sum carries on and absorbs later buffers. Walking back: buffer 4
                    // with no gap gives 4, which is added at once. Buffer 2 with a gap of 5 leaves
                    // -3. Buffer 6 with a gap of 1 brings the sum to 2, so the lag ends at 6.
                    if (gap_sum > 0) {
                        pred_lag = pred_lag + gap_sum;
                        gap_sum = 0;
                    }

                    // The next, earlier entry's gap is measured from its finish to this entry's
                    // start.
                    gap_end = data.start;
                    data.dirty = true;
                    iter_tmp.previous();
                }
            } else {
                // Without interleave, the lag is just the buffer length of the entry after iter,
                // and the check requires that this entry cannot merge with new_data.
                AsgnListData e0;
                AsgnListData e1;

                if (isSyncPending()) {
                    Verify.check(!new_data.isAssigned());
                    e0 = iter.peekNext();
                    e1 = new_data;
                } else {
                    Verify.check(new_data.isAssigned());
                    e0 = new_data;
                    e1 = iter.peekNext();
                }

                Verify.check(!e0.canMerge(e1));

                pred_lag = iter.peekNext().getBufferLength();
            }

            // After the calendar adjustment, a negative lag fails the check and is then clamped to
            // zero.
            pred_lag = CritChain.adjustForCalendar(pred_lag);
            Verify.check((pred_lag >= 0));

            if (pred_lag < 0) {
                pred_lag = 0;
            }

            return pred_lag;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Lets any throwable pass through unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At the call sites T is inferred as RuntimeException, and the cast is erased at run time,
        // so the original throwable is thrown as it is. The RuntimeException return type lets
        // callers write throw so the compiler sees the path end, though the method never returns.
        throw (T) thrown;
    }
}
