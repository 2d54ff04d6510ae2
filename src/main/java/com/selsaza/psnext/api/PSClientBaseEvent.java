package com.selsaza.psnext.api;

/**
 * superclass of objects for firing GUI events, including a session object
 *
 */
public class PSClientBaseEvent extends PSBaseEvent
{
	/**
	 * Kept at 1 so serialized events stay compatible while the field layout is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
     * the Session object of the event being fired
     */
    public UISession session = new UISession();
    
    /**
     * Every event gets its own fresh UISession; callers replace the public field to share one.
     */
    public PSClientBaseEvent(Object source)
    {
    	super(source);
     }
    
    /**
     * @return the session of the event
     */
    public UISession getSession()
    {
        return session;
    }
}
