package com.selsaza.psnext.api.event;

import com.selsaza.psnext.api.PSServletBaseEvent;

/**
 * Defines an event that is fired on the server when a project is saved.
 */
public class ProjectSavedEvent extends PSServletBaseEvent {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private int version;

	/**
	 * Constructor. Creates an event with one parameter.
	 *
	 * @param rule The event rule for this event.
	 */
	public ProjectSavedEvent(String rule) {
		super(rule);
		// Project saved events use event ID 1.
		eventID = 1;
	}

	/**
	 * @return the ID of the saved project.
	 */
	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	/**
	 * @return the name of the saved project.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the version of the saved project.
	 */
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
