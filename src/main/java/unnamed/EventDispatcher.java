package unnamed;

import com.selsaza.psnext.util.ExtException;

import javax.swing.event.EventListenerList;

/**
 * The Event Dispatcher extends the Swing Event listener framework to provide
 * a simple common list of subscribers for the core events.
 */
public class EventDispatcher extends EventListenerList
{
    public EventDispatcher()
    {
        super();
    }

	/**
	 * Passes the event to every registered CoreEventListener in turn.
	 */
	public void fire( SandboxEvent event ) throws ExtException
	{
        CoreEventListener[] listeners = getListeners(CoreEventListener.class);
        for(int i = 0; i < listeners.length; i++)
        {
        	listeners[i].handle( event );
	    }
	}
}
