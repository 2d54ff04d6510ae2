package com.selsaza.psnext.docking;

import java.util.EventListener;

/**
 * A client registers for Cargo events by adding a listener to a
 * {@link Port}.
 *
 */
public interface CargoEventListener extends EventListener {

	/**
	 * Notification that some {@link Cargo} event has occured.
	 * The CargoEvent property specifies which event occurred, and the cargo
	 * that it occured on.
	 */
	public void onCargoEvent(CargoEvent event);
}
