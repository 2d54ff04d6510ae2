package com.selsaza.psnext.docking;

/**
 * Defines the physical docking arrangement of cargo to vessels.
 *
 */
public class DockingControl {
	/**
	 * Uses the DragListener zone codes: 1 north, 2 south, 3 east, 4 west, 5 central.
	 */
	private int position;
	/**
	 * May be null; the constructors without a constraint pass null.
	 */
	private Constraint constraint;
	/**
	 * Defaults to false in every constructor that does not take it.
	 */
	private boolean floating;

	/**
	 * Creates a {@link DockingControl} which places a cargo in the given position, optionally floating.
	 */
	public DockingControl(int position, boolean floating, Constraint constraint) {
		this.position = position;
		this.floating = floating;
		this.constraint = constraint;
	}

	/**
	 * Creates a {@link DockingControl} which places a cargo in the given position, optionally floating.
	 */
	public DockingControl(int position, boolean floating) {
		this(position, floating, null);
	}

	/**
	 * Creates a {@link DockingControl} which places a cargo using the given constraint.
	 */
	public DockingControl(int position, Constraint constraint) {
		this(position, false, constraint);
	}

	/**
	 * Creates a {@link DockingControl} which places a cargo in the given position.
	 */
	public DockingControl(int position) {
		this(position, false, null);
	}

	/**
	 * Returns the position at which a cargo should be docked to a {@link Vessel} using
	 * this controller.
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Returns whether or not the Cargo should be a floating window.
	 */
	public boolean isFloating() {
		return floating;
	}

	/**
	 * Returns the constraint used by this docking model.
	 */
	/** The position as the port reads it: 0 replaces, 1 to 4 split a side, 5 joins the vessel. */
	public int getHint() {
		return position;
	}

	/** The flag given with the position: an outer dock splits the pier's whole content. */
	public boolean isOuter() {
		return floating;
	}

	public Constraint getConstraint() {
		return constraint;
	}
}
