package com.selsaza.psnext.api.clientevent;

import java.util.EventListener;

/**
 * Listeners which respond to InvokeAPIEvent events must implement this interface.
 * 
 */
public interface InvokeAPIEventListener extends EventListener {
	/**
	 * Called with the event built when a custom command is invoked in the client.
	 */
	public void requestPerformed(InvokeAPIEvent evt);
}
