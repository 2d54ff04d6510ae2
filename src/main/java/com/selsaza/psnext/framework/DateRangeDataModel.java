package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.DateRangeProvider;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Splits a date range into the intervals (buckets) of a time scale, for the time axes and the distribution grids:
 * the range comes from a range provider, the scale from a time scale owner (which the zoom changes) and the label
 * pattern from a pattern provider. The boundaries are computed on first use after each invalidate().
 */
public class DateRangeDataModel {

    protected final TimeZone timeZone;
    private DateRangeProvider rangeProvider;
    private TimeScaleOwner scaleOwner;
    private DatePatternProvider patternProvider;
    private WorkScheduleProvider scheduleProvider;
    /** The most buckets to make (0: as many as the range holds). */
    private int bucketCount;
    private int mode;
    private long[] boundaries;

    public DateRangeDataModel(TimeZone timeZone) {
        this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
    }

    public void configure(DateRangeProvider rangeProvider, TimeScaleOwner scaleOwner, DatePatternProvider patternProvider,
            WorkScheduleProvider scheduleProvider) {
        this.rangeProvider = rangeProvider;
        this.scaleOwner = scaleOwner;
        this.patternProvider = patternProvider;
        this.scheduleProvider = scheduleProvider;
        invalidate();
    }

    public void setBucketCount(int bucketCount) {
        this.bucketCount = bucketCount;
        invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public int getMode() {
        return mode;
    }

    /** Forgets the boundaries: they are computed again on next use. */
    public void invalidate() {
        boundaries = null;
    }

    public void refresh() {
        invalidate();
    }

    public TimeScale getTimeScale() {
        return scaleOwner != null ? scaleOwner.getTimeScale() : TimeScale.day;
    }

    private long[] boundaries() {
        if (boundaries != null)
            return boundaries;
        List<Long> list = new ArrayList<Long>();
        Slot range = rangeProvider != null ? rangeProvider.getSlot() : null;
        TimeScale scale = getTimeScale();
        if (range != null && scale != null) {
            long t = scale.floorTime(timeZone, range.getStart());
            list.add(t);
            while (t < range.getEnd() && (bucketCount <= 0 || list.size() <= bucketCount)) {
                long next = scale.ceilTime(timeZone, t);
                if (next <= t)
                    break;
                list.add(next);
                t = next;
            }
        }
        boundaries = new long[list.size()];
        for (int i = 0; i < boundaries.length; i++)
            boundaries[i] = list.get(i);
        return boundaries;
    }

    /** The number of boundaries (one more than the number of buckets). */
    public int getBoundaryCount() {
        return boundaries().length;
    }

    public int getSlotCount() {
        return getBoundaryCount();
    }

    public long getBoundary(int index) {
        long[] b = boundaries();
        if (b.length == 0)
            return 0;
        return b[Math.max(0, Math.min(index, b.length - 1))];
    }

    /** The bucket of the given index. */
    public Slot getSlot(int index) {
        return new Slot(getBoundary(index), getBoundary(index + 1));
    }

    /** The whole range covered by the buckets. */
    public Slot getSlot() {
        return new Slot(getBoundary(0), getBoundary(getBoundaryCount() - 1));
    }

    /** The index of the bucket holding the date, or -1 when the date is outside the buckets. */
    public int findSlot(long date) {
        long[] b = boundaries();
        for (int i = 0; i + 1 < b.length; i++)
            if (date >= b[i] && date < b[i + 1])
                return i;
        return -1;
    }

    /** The label of the bucket of the given index. */
    public Object getLabel(int index) {
        return getTimeScale().formatLabel(timeZone, getBoundary(index), getBoundary(index + 1),
                patternProvider != null ? patternProvider.getDatePattern() : null);
    }

    /** Moves to the next finer scale; true when the scale changed. */
    public boolean zoomIn() {
        return changeScale(getTimeScale().getPrevious());
    }

    /** Moves to the next coarser scale; true when the scale changed. */
    public boolean zoomOut() {
        return changeScale(getTimeScale().getNext());
    }

    private boolean changeScale(TimeScale scale) {
        if (scaleOwner == null || scale == null || scale == getTimeScale())
            return false;
        scaleOwner.setTimeScale(scale);
        invalidate();
        return true;
    }

    /** A click on the axis zooms in, a shift-click zooms out. */
    public boolean handleClick() {
        return zoomIn();
    }

    public boolean handleShiftClick() {
        return zoomOut();
    }
}
