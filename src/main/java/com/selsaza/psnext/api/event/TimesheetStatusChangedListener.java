package com.selsaza.psnext.api.event;

import java.util.EventListener;

/**
 * Listeners which respond to TimesheetStatusChangedEvent events must implement this interface.
 * 
 */
public interface TimesheetStatusChangedListener extends EventListener {
	/**
	 * Called with an event listing TimesheetStatusChangeItem entries.
	 */
	public void requestPerformed(TimesheetStatusChangedEvent ev);
}
