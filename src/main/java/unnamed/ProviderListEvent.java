package unnamed;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;

import java.util.List;

/**
 *  ProviderListEvent is an event whose source is a list
 *  of FieldDataProviders.
 *  
 *  @see DataProviderEvent for an event which contains a 
 *  single FieldDataProvider.
 */
public class ProviderListEvent extends SandboxEvent
{
	/**
	 * Event that always runs asynchronously, whatever the trigger registry says for its id.
	 */
	public static class SelectedListEvent extends ProviderListEvent
	{
		public SelectedListEvent( int eventId, Sandbox sandbox, List<FieldDataProvider> providers )
		{
        	super( eventId, sandbox, providers );
        }

        @Override
        public boolean isAsyncTrigger( int interestedEventId )
        {
	        return true;
        }
        
        @Override
        public boolean isSyncTrigger( int interestedEventId )
        {
	        return false;
        }
	}
	
    /**
     * The list itself becomes the event source, so later changes to it are seen by listeners.
     */
    public ProviderListEvent(int eventId, Sandbox sandbox, List<FieldDataProvider> sourceObject)
    {
        super(eventId, sandbox, sourceObject);
    }

    /**
     * Unchecked cast; an element that is not a FieldDataProvider only fails when it is read as
     * one.
     */
    public List<FieldDataProvider> getProviders()
    {
    	return (List<FieldDataProvider>)getSource();
    }
}
