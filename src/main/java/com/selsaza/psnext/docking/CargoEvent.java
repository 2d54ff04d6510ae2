package com.selsaza.psnext.docking;

/**
 * Triggered by a {@link Port} when an activity occurs on some {@link Cargo}.
 *
 */
public class CargoEvent {
	/**
	 * type is an int code chosen by whoever fires the event; DragListener fires 10 when a drag
	 * starts and 11 after a completed drop.
	 */
	private int type;
	private Cargo cargo;
	private boolean consumed;

	/**
	 * Creates a {@link CargoEvent} with the specified type and associated with
	 * the specified {@link Cargo}.
	 */
	public CargoEvent(int type, Cargo cargo) {
		this.type = type;
		this.cargo = cargo;
		consumed = false;
	}

	/**
	 * Returns the type of this cargo event.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Returns the Cargo associated with this event.
	 */
	public Cargo getCargo() {
		return cargo;
	}

	/**
	 * Returns whether this event was consumed and should not be propagated any further.
	 */
	public boolean isConsumed() {
		return consumed;
	}

	/**
	 * Prevents any further propagation of this event.
	 */
	public void consume() {
		// Nothing here clears the flag, so once consumed an event stays consumed.
		consumed = true;
	}

	/** A listener vetoes the change (a removal, say) by consuming its event. */
	public void veto() {
		consume();
	}

	public boolean isVetoed() {
		return isConsumed();
	}
}
