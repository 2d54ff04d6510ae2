package com.selsaza.psnext.api.event;

import java.util.EventListener;

/**
 * Listeners which respond to ProjectPublishedEvent events must implement this interface.
 * 
 */
public interface ProjectPublishedListener extends EventListener {
	/**
	 * Called once per fired ProjectPublishedEvent.
	 */
	public void requestPerformed(ProjectPublishedEvent ev);
}
