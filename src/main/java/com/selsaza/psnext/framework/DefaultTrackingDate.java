/*
 * Holds a date that is moved by a TimeScale. start floors and then ceils the date, stop steps back
 * one second and then floors it, and reset chooses between these by the incremental flag. setDate
 * must be called with a non-null date before start, stop or reset.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.PlainDate;

public class DefaultTrackingDate implements TrackingDate, TimeScaleOwner {

    private TimeScale timeScale;
    private boolean   incremental;
    private PlainDate date;
    
    public DefaultTrackingDate(TimeScale timeScale, boolean incremental) {
        this.timeScale   = timeScale;
        this.incremental = incremental;
        date             = null;
    }

    public DefaultTrackingDate(DefaultTrackingDate that) {
        this.timeScale   = that.timeScale;
        this.incremental = that.incremental;
        // The date is cloned so the copy can be moved on its own.
        this.date        = that.date != null? (PlainDate) that.date.clone() : null;
    }
    
    @Override
    public Object clone() {
        return new DefaultTrackingDate(this);
    }
    
    public void setDate(PlainDate date) {
        if (date == null)
            this.date = null;
        else
            this.date  = (PlainDate) date.clone();
    }

    public void reset() {
        if (incremental) {
            date.subtractSeconds(1);    // decrement by 1 second
            start();
        } else {
            timeScale.floor(date);
        }
    }
            
    public PlainDate getDate() {
        // Returns the held object itself, so a caller that changes it changes this tracking date.
        return date;
    }

    public void setTimeScale(TimeScale timeScale) {
        this.timeScale = timeScale;
    }

    public TimeScale getTimeScale() {
        return timeScale;
    }
    
    public boolean isActive() {
        return incremental;
    }
    
    public void start() {
        timeScale.floor(date);
        timeScale.ceil(date);
    }
    
    public void stop() {
        date.subtractSeconds(1);    // decrement by 1 second
        timeScale.floor(date);
    }

}
