/*
 * Base event type that wraps an EventObject source with an event id and its sandbox, and asks
 * TriggerRegistry whether a given event id runs as a sync or an async trigger. create picks the
 * concrete subclass from the source object: a List gives a ProviderListEvent, and anything else
 * gives a DataProviderEvent.
 */
package unnamed;

import com.selsaza.psnext.framework.Sandbox;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;

/**
 * The default event for client-side sandbox related events.
 * 
 * It carries:
 * - an event identifier
 * - the sandbox the event belongs to
 * - the source object as the event data
 */
public class SandboxEvent extends EventObject
{
	public int  eventId;
	public  Sandbox sandbox; 

    public SandboxEvent(int eventId, Sandbox sandbox, Object sourceObject)
    {
        super(sourceObject);
        this.sandbox = sandbox;
        // The sandbox must be assigned first, because setEventId also writes the id to the
        // sandbox's global object as its trigger id; creating any event therefore changes that
        // shared state.
        setEventId( eventId );
    }

    public int getEventId()
    {
        return eventId;
    }

    public void setEventId(int eventId)
    {
        this.eventId = eventId;
        sandbox.getGlobal().setTriggerId( eventId );
    }

    public Sandbox getSandbox()
    {
        return sandbox;
    }

    public void setSource( Object sourceObject )
    {
    	this.source = sourceObject;
    }
    
    public boolean isAsyncTrigger( int interestedEventId )
    {
    	// Looks up the id passed in, not this event's own id; an id missing from the registry
    	// gives false.
    	TriggerRegistry.TriggerInfo ti = TriggerRegistry.findTrigger( interestedEventId );
    	if( ti != null && ti.isAsyncTrigger() )
    		return true;
    	return false;
    }
    
    public boolean isSyncTrigger( int interestedEventId )
    {
    	TriggerRegistry.TriggerInfo ti = TriggerRegistry.findTrigger( interestedEventId );

    	if( ti != null && ti.isSyncTrigger() )
    		return true;
    	return false;
    }
    
    public static SandboxEvent create( int eventId, Sandbox sandbox, Object sourceObject )
    {
    	SandboxEvent event = null;

		DataProviderEvent dataEvent = null;
		ProviderListEvent listEvent = null;
		Collection errors = null;

		// -99 stands in for missing event data
		if (sourceObject == null)
			sourceObject = new Integer(-99);

		// A null source has already become an Integer at this point, so it takes the
		// DataProviderEvent branch; list events get no triggered-jobs collection.
		if (sourceObject instanceof List)
		{
			listEvent = new ProviderListEvent(eventId, sandbox, (List) sourceObject);
			event = listEvent;
		}
		else
		{
			errors = sandbox.getTriggeredJobs( eventId );
			dataEvent = new DataProviderEvent( eventId, sandbox, sourceObject, errors );
			event = dataEvent;
		}

		return event;
    }
}
