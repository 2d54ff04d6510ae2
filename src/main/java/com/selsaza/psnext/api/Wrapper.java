package com.selsaza.psnext.api;

import com.selsaza.psnext.framework.Sandbox;

/**
 * An API wrapper around business objects of the server-side.
 *
 * Every wrapper contains a server side business object and
 * knows how to use it.
 * The structure of the objects is the same than their server-side
 * counter part.
 *
 */
public abstract class Wrapper extends FieldAccessor
{
    /**
     * The sandbox is handed to FieldAccessor. Subclasses expose the server-side object through
     * getWrappedObject, and getID returns null until the object has been saved.
     */
    public Wrapper(Sandbox sandbox)
    {
    	super( sandbox);
    }

    /**
     * Get the technical object behind the wrapper's interface.
     *
     * @return the technical objet.
     */
    public abstract Object getWrappedObject();
    
    /**
     * Get the object's ID 
     *
     * @return the object's ID (null if the object is not yet saved to the database)
     */
    public abstract String getID();


}
