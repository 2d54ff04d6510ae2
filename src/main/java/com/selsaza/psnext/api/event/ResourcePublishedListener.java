package com.selsaza.psnext.api.event;

import java.util.EventListener;

/**
 * Listeners which respond to ResourcePublishedEvent events must implement this interface.
 * 
 */
public interface ResourcePublishedListener extends EventListener {
	/**
	 * Called with an event listing ResourcePublishedItem entries.
	 */
	public void requestPerformed(ResourcePublishedEvent ev);
}
