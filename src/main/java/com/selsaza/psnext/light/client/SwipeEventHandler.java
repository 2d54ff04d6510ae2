/*
 * Handler type for swipe events, which declares no methods of its own.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.event.shared.EventHandler;

public interface SwipeEventHandler extends EventHandler{

}
