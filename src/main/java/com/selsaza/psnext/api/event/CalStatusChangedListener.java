package com.selsaza.psnext.api.event;

import java.util.EventListener;

/**
 * Listeners which respond to CalStatusChangedEvent events must implement this interface.
 * 
 */
public interface CalStatusChangedListener extends EventListener {
	/**
	 * Called with an event whose list holds CalStatusChangeItem objects.
	 */
	public void requestPerformed(CalStatusChangedEvent ev);
}
