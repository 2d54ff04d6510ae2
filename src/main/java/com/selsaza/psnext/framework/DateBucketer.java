package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

/**
 * Steps through the intervals (buckets) of a time scale from a given date: the first step lines up on the start
 * of the bucket holding the date, each further step moves one bucket forward (or back).
 */
public class DateBucketer {

    private TimeScale scale;
    private WorkSchedule workSchedule;
    private PlainDate cursor;
    private boolean aligned;

    public DateBucketer(TimeScale scale, WorkSchedule workSchedule, PlainDate date) {
        configure(scale, workSchedule, date);
    }

    /** Starts again from the given date (no date: stays unset until configured with one). */
    public void configure(TimeScale scale, WorkSchedule workSchedule, PlainDate date) {
        this.scale = scale;
        this.workSchedule = workSchedule;
        this.cursor = date != null ? (PlainDate) date.clone() : null;
        this.aligned = false;
    }

    public WorkSchedule getWorkSchedule() {
        return workSchedule;
    }

    private void align() {
        if (!aligned) {
            scale.floor(cursor);
            aligned = true;
        }
    }

    /** Moves to the start of the next bucket (the first call: of the bucket holding the date). */
    public void nextBucket() {
        if (aligned) {
            scale.floor(cursor);
            scale.ceil(cursor);
        }
        align();
    }

    /** Moves to the start of the bucket before the current one. */
    public void previousBucket() {
        align();
        scale.roundToUnit(cursor);
        scale.floor(cursor);
    }

    public long getStartTime() {
        return cursor != null ? cursor.getMillis() : 0L;
    }
}
