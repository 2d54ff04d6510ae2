package com.selsaza.psnext.api.event;

import java.util.EventListener;

/**
 * Listeners which respond to ProjectUnlockedEvent events must implement this interface.
 * 
 */
public interface ProjectUnlockedListener extends EventListener {
	/**
	 * Called with the unlocked-project event.
	 */
	public void requestPerformed(ProjectUnlockedEvent ev);
}
