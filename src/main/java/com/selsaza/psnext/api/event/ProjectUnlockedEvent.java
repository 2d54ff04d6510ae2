package com.selsaza.psnext.api.event;

import com.selsaza.psnext.api.PSServletBaseEvent;

/**
 * Defines an event that is fired on the server when a project is unlocked.
 * The project is named by its ID, or by its internal id where the firing code only has that.
 */
public class ProjectUnlockedEvent extends PSServletBaseEvent {

	private static final long serialVersionUID = 1L;

	private String id;
	private long internalID;
	private String name;
	private int version;

	/**
	 * Constructor. Creates an event with one parameter.
	 *
	 * @param rule The event rule for this event.
	 */
	public ProjectUnlockedEvent(String rule) {
		super(rule);
		// Project unlocked events use event ID 10.
		eventID = 10;
	}

	/**
	 * @return the ID of the unlocked project (null when only its internal id was given).
	 */
	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	/**
	 * Sets the internal id of the unlocked project.
	 */
	public void setID(long internalID) {
		this.internalID = internalID;
	}

	/**
	 * @return the internal id of the unlocked project (0 when only its ID was given).
	 */
	public long getInternalID() {
		return internalID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
