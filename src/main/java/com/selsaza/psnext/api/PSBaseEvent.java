package com.selsaza.psnext.api;

import java.util.EventObject;

/**
 * Base of the API events; fields are public and copied field by field into derived events, so a
 * new field here must also be copied where events are converted.
 */
public class PSBaseEvent extends EventObject 
{
	private static final long serialVersionUID = 1L;

	/**
     * the id of the event
     */
    public int eventID;
    
    /**
     * indicator of whether the event is to be processed in a training environment
     */
    public boolean isTrainingDomain = false;

    /**
     * indicator of whether the event should be processed synchronously or asynchronously
     */
    public boolean isSynchronous;
    
	
    /**
     * The source must not be null, since EventObject rejects a null source.
     */
    public PSBaseEvent(Object source)
    {
    	super(source);
     }
    
    /**
     * @return the id of the event being fired
     */
    public int getEventID()
    {
        // Zero unless a subclass or caller sets eventID, as the constructor leaves it untouched.
        return eventID;
    }

    /**
     * @return true if the event is for training mode
     */
    public boolean isTrainingDomain()
    {
        return isTrainingDomain;
    }

    /**
     * set to true to indicate that the event relates to training mode
     * @param isTrainingDomain the boolean to set
     */
    public void setTrainingDomain(boolean isTrainingDomain)
    {
        this.isTrainingDomain = isTrainingDomain;
    }

    /**
     * set to true to indicate that this event should be processed synchronously
     * @param isSynchronous true if the event should be processed synchronously
     */
    public void setSynchronous(boolean isSynchronous)
    {
        this.isSynchronous = isSynchronous;
    }


}
