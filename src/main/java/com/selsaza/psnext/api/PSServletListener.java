package com.selsaza.psnext.api;

import java.util.EventListener;

/**
 * this interface is for event handlers on the servlet side
 *
 */
public interface PSServletListener extends EventListener
{
	/**
	 * a method that publishes events
	 * @param ppEvent the parameter values for the event
	 */
    public void requestPerformed(PSServletEvent ppEvent);
}
