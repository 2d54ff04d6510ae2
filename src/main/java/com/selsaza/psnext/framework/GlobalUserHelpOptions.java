package com.selsaza.psnext.framework;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Tooltip timing options for help, written as a version int followed by the four fields in a fixed
 * order.
 */
public class GlobalUserHelpOptions extends UserOptionItem implements Externalizable {
    public static final long serialVersionUID = -4520605335343301470L;

    /**
     * All delays below are in milliseconds and none is range-checked by this class.
     */
    private boolean enabled = true;                 /// Flag to show tooltips.
    private int initialDelayMs = 1500;              /// Initial delay before showing tooltip.
    private int displayDurationMs = 4000;           /// Duration to display tooltip.
    private int hideDelayMs = 500;                  /// Time before a tooltip is hidden.

    /**
     * These items are never saved.
     */
    public transient boolean visible = false;       /// Flag to say that help is showing currently.
    
    /**
     * Get the dialog plugin for User Options Dialog.
     */
    @Override
    public UserOptionsDialogPlugin getDialogPlugin() {
        return new GlobalUserHelpOptionDialogPlugin(this);
    }
    
    /**
     * Flag to say that help is showing currently.
     */
    public boolean getVisible() {
        return visible;
    }

    /**
     * Set the flag to say that help is showing currently.
     */
    public void setVisible(boolean value) {
        visible = value;
    }

    /**
     * Read the options.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version is read and ignored, so any change to the field layout must also branch on
        // it here.
        in.readInt();     /// version number
        
        // The read order must match writeExternal exactly, because the stream carries no field
        // names.
        enabled = in.readBoolean();
        initialDelayMs = in.readInt();
        displayDurationMs = in.readInt();
        hideDelayMs = in.readInt();
    }

    /**
     * Write the options.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Stays at 0 until the layout changes; readExternal would need to branch on a new value.
        out.writeInt(0);    /// version number
        out.writeBoolean(enabled);
        out.writeInt(initialDelayMs);
        out.writeInt(displayDurationMs);
        out.writeInt(hideDelayMs);
    }

    /**
     * Flag that returns true if the help is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public int getInitialDelayMs() {
        return initialDelayMs;
    }

    public int getDisplayDurationMs() {
        return displayDurationMs;
    }

    public int getHideDelayMs() {
        return hideDelayMs;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setInitialDelayMs(int initialDelayMs) {
        this.initialDelayMs = initialDelayMs;
    }

    public void setDisplayDurationMs(int displayDurationMs) {
        this.displayDurationMs = displayDurationMs;
    }

    public void setHideDelayMs(int hideDelayMs) {
        this.hideDelayMs = hideDelayMs;
    }

    /**
     * Returns an instance with the field defaults: enabled, 1500 ms delay, 4000 ms display, 500 ms
     * hide.
     */
    public static GlobalUserHelpOptions createDefault() {
        GlobalUserHelpOptions option = new GlobalUserHelpOptions();
        return option;
    }
}
