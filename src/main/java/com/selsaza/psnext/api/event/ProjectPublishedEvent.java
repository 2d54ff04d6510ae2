package com.selsaza.psnext.api.event;

import com.selsaza.psnext.api.PSServletBaseEvent;

import java.util.List;

/**
 * Defines an event that is fired on the server when projects are published.
 * 
 */
public class ProjectPublishedEvent extends PSServletBaseEvent {

	private static final long serialVersionUID = 1L;
	
	private List data;
	
	/**
	 * Constructor. Creates an event with one parameter.
	 * 
	 * @param rule The event rule for this event.
	 */
	public ProjectPublishedEvent(String rule) {
		super(rule);
		// Project published events use event ID 0.
		eventID = 0;
	}
	
	/**
	 * Gets the list of published projects.
	 * 
	 * @return The list of published projects.
	 */
	public List getPublishedProjectList() {
		// Null until setPublishedProjectList has been called.
		return data;
	}
	
	/**
	 * Sets the list of published projects.
	 * 
	 * @param data The list of published projects to set.
	 */
	public void setPublishedProjectList(List data) {
		this.data = data;
	}
}
