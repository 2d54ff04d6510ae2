package com.selsaza.psnext.util;

import java.util.EventListener;

import javax.swing.event.EventListenerList;

/**
 * A container for EventListeners, implementing fireListeners().
 */
public class EventListeners
    extends EventListenerList
{
    /**
     * an interface implemented by an anonymous class in order to fire
     */
    public interface FireDelegator
    {
        /**
         * actually fire, forwarding to listener
         */
        public void fire(EventListener l) throws FireException;
    }

    /**
     * exception which may occur during fire
     */
    public static class FireException
        extends Exception
    {
    }


    /**
     * calls delegator on listeners
     */
    public void
    fireListeners(Class<? extends EventListener> which,FireDelegator delegator)
    {
        // loop downward
        try
        {
            // The list holds class and listener pairs, so the loop steps by 2 and goes from last
            // to first.
            Object[] listeners = this.getListenerList();
            for (int i = listeners.length-2; i >= 0; i -= 2)
            {
                if (listeners[i] == which)
                {
                    EventListener listener = (EventListener) listeners[i+1];
                    delegator.fire(listener);
                }
            }
        }
        catch (FireException nop) // if any listener can't fire, end loop
        {
        }
    }
}
