/*
 * Tracks a main date and a second date on its own time scale. After start it keeps the earlier of
 * the two, and after stop it keeps the later.
 */
package com.selsaza.psnext.framework;

/**
 * This type of tracking date keeps track of two cursor at the same time (EOF support).
 *
 */

public class EOFTrackingDate extends DefaultTrackingDate {

    private DefaultTrackingDate eofDate;

    public EOFTrackingDate(TimeScale timeScale, TimeScale eofTimeScale, boolean incremental) {
        super(timeScale, incremental);
        eofDate = new DefaultTrackingDate(eofTimeScale, false);
    }

    public EOFTrackingDate(EOFTrackingDate that) {
        super(that);
        eofDate = (DefaultTrackingDate) that.eofDate.clone();
    }

    public Object clone() {
        return new EOFTrackingDate(this);
    }

    public void start() {
        // setDate clones, so the second date is moved on its own copy before super.start moves the
        // main date.
        eofDate.setDate(getDate());
        eofDate.start();

        super.start();
        if (eofDate.getDate().before(getDate())) {
            setDate(eofDate.getDate());
        }
    }

    public void stop() {
        eofDate.setDate(getDate());
        eofDate.stop();

        super.stop();
        if (eofDate.getDate().after(getDate())) {
            setDate(eofDate.getDate());
        }
    }

}
