package com.selsaza.psnext.framework;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * The sandbox's hub for parties that follow the user's options: UserOptions.applyOptions tells it,
 * once every option is resolved against the sandbox, and it passes that on to each registered
 * listener in the order they were added.
 */
public class UserOptionsListener
{
    /** A party told when a sandbox's user options have been applied. */
    public interface Listener extends EventListener
    {
        void optionsApplied( Sandbox s, UserOptions options );
    }

    private final List<Listener> listeners = new ArrayList<Listener>();

    public synchronized void addListener( Listener l )
    {
        if ( l != null && !listeners.contains( l ) )
            listeners.add( l );
    }

    public synchronized void removeListener( Listener l )
    {
        listeners.remove( l );
    }

    public void optionsApplied( Sandbox s, UserOptions options )
    {
        Listener[] current;
        synchronized ( this )
        {
            current = listeners.toArray( new Listener[listeners.size()] );
        }
        for ( Listener l : current )
            l.optionsApplied( s, options );
    }
}
