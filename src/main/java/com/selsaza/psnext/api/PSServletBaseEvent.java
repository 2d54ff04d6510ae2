package com.selsaza.psnext.api;

import com.selsaza.psnext.api.event.ProjectPublishedEvent;
import com.selsaza.psnext.servlet.PSServlet;

public class PSServletBaseEvent extends PSBaseEvent
{
    /**
     * Serialized form version; change it when the field layout changes.
     */
    private static final long serialVersionUID = 1L;

	/**
     * the domain of the event
     */
    public String domainPath;

    /**
     * login ID to use for creating the session
     */
    public String loginID;

    /**
     * password to use for creating the session
     */
    public char[] pwd;

    /**
     * URL to use in establishing a connection to the servlet
     */
    public String servletURL;

    public PSServletBaseEvent(String domainPath)
    {
    	// The source is always the servlet singleton, so that servlet must exist when an event is
    	// built.
    	super(PSServlet.getTheServlet());
        this.domainPath=domainPath;
    }
        
    /**
     * Copies every field of the published event; the password array is shared, not cloned, so
     * clearing one clears both.
     */
    public PSServletBaseEvent(ProjectPublishedEvent e)
    {
    	super(PSServlet.getTheServlet());
    	this.domainPath = e.getDomainPath();
    	this.eventID = e.eventID;
    	this.isTrainingDomain = e.isTrainingDomain;
    	this.loginID = e.loginID;
    	this.pwd = e.pwd;
    	this.servletURL = e.servletURL;
    	this.isSynchronous = e.isSynchronous;
    }
        
    /**
     * @return the password to use for creating the session
     */
    public char[] getPassword()
    {
        return pwd;
    }

    /**
     * @return the URL to be used in setting up the connection to the servlet
     */
    public String getServletURL()
    {
        return servletURL;
    }

    /**
     * @return the login ID to use for creating the session
     */
    public String getLoginID()
    {
        return loginID;
    }

    /**
     * set the password to use in establishing a connection to the servlet
     * @param pwd the password to use in establishing a connection to the servlet
     */
    public void setPwd(char[] pwd)
    {
        this.pwd=pwd;
    }

    /**
     * set the URL to be used in setting up the connection to the servlet
     * @param servletURL the URL to be used in setting up the connection to the servlet
     */
    public void setServletURL(String servletURL)
    {
        this.servletURL = servletURL;
    }

    /**
     * set the login ID to use for creating the session
     * @param loginID the login ID to use for creating the session
     */
    public void setLoginID(String loginID)
    {
        this.loginID=loginID;
    }

    /**
     * return the domain path of the event
     * @return the domain path of the event
     */
    public String getDomainPath()
    {
        return domainPath;
    }


}
