/*
 * Stores the user's default time scales for durations and efforts. They start as day and hour, can
 * be changed through setters, and are edited in the options dialog by DefaultTimeScalePlugin. They
 * are externalized as ordinals, with a leading version int.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DefaultTimeScaleOptions extends UserOptionItem implements Externalizable {
    public static final long serialVersionUID = -688150154826273859L;

    private TimeScale durationScale;
    private TimeScale effortScale;
    
    public DefaultTimeScaleOptions() {
        this.durationScale = TimeScale.day;
        this.effortScale = TimeScale.hour;
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(0);
        // The order is the version int (0), then effort, then duration. readExternal reads the
        // values back in the same order, so swapping them would exchange the two scales.
        out.writeInt(effortScale.getOrdinal());
        out.writeInt(durationScale.getOrdinal());
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // format version, not used
        in.readInt();
        this.effortScale = TimeScale.forOrdinal(in.readInt());
        this.durationScale = TimeScale.forOrdinal(in.readInt());
    }
    
    public UserOptionsDialogPlugin getDialogPlugin() {
	// A new editor panel is created on each call.
	return new DefaultTimeScalePlugin();
    }
    
    public TimeScale getDurationScale() {
	return this.durationScale;
    }
    
    public TimeScale getEffortScale() {
	return this.effortScale;
    }
    
    public void setDurationScale(TimeScale scale) {
	this.durationScale = scale;
    }
    
    public void setEffortScale(TimeScale scale) {
	this.effortScale = scale;
    }
}
