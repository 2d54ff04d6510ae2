package com.selsaza.psnext.util;

/**
 * An object that implements this interface can be notified when a modification
 * occurs. 
 */
public interface ModifyTracker {

    /**
     * Mark that the <code>ModifyTracker</code> has been modified.
     */
    public void markModified();
}
