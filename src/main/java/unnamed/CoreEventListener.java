package unnamed;

import com.selsaza.psnext.util.ExtException;

import java.util.EventListener;

/**
 * Core Event Listener interface that extends the EventListener - so we can use
 * Swing's listener list mechanism to register handlers for SandboxEvents.
 */
public interface CoreEventListener extends EventListener
{
	/**
	 * Handles one sandbox event.
	 */
	public void handle( SandboxEvent event ) throws ExtException;
}
