package com.selsaza.psnext.api.event;

import java.util.EventListener;

/**
 * Listeners which respond to ProjectSavedEvent events must implement this interface.
 * 
 */
public interface ProjectSavedListener extends EventListener {
	/**
	 * Called with the saved-project event.
	 */
	public void requestPerformed(ProjectSavedEvent ev);
}
