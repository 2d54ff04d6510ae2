package com.selsaza.psnext.api;

import com.selsaza.psnext.api.event.ProjectPublishedEvent;

import java.util.List;

/**
 * Servlet-side event carrying the list of published projects.
 */
public class PSServletEvent extends PSServletBaseEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * the event ID for the PROJECT_PUBLISHED event
	 */
    public static final int PROJECT_PUBLISHED=0;

    /**
	 * the number of event types
	 */
    public static final int NUM_EVENT_TYPES=PROJECT_PUBLISHED+1;

    public List list;

    /**
     * create an event from a project published event
     * @param e the event to use in populating the fields of this newly-created event
     */
    public PSServletEvent(ProjectPublishedEvent e)
    {
    	super(e);
    	// Holds the event's list itself, so later changes to it are visible here.
    	this.list = e.getPublishedProjectList();
    }

    /**
     * get the parameters of interest for this event
     * @return the list of published projects
     */
    public Object getParameter()
    {
        return list;
    }

}
