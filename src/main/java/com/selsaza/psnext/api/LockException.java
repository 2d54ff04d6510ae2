/*
 * Carries the display name of the user who holds a lock on an object. The constructors that take a
 * numeric user id turn it into a name through the client context when the exception is built. The
 * message constructors leave the locking user null unless setLockingUser is called later.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.util.Util;

/**
 * Exception returned when attempting to lock an already locked object
 */
public class LockException extends PSException
{
    public String lockingUser = null;

    /**
     * Unlike the other constructors, this one passes no object or message to the superclass.
     */
    public LockException( long lockingUser )
    {
        this.setLockingUser( Util.getClientContext().getUserName( lockingUser ) );
    }

    public LockException( PSObject obj, long lockingUser )
    {
        super(obj);
        this.setLockingUser( Util.getClientContext().getUserName( lockingUser ) );
    }

    public LockException( PSObject obj, String message )
    {
        super(obj, message);
    }

    public LockException( PSObject obj, String message, Throwable t ) 
    {
        super(obj, message, t);
    }

    /**
     * Get the user who has locked the object
     */
    public String getLockingUser() {
        return lockingUser;
    }

    public void setLockingUser( String lockingUser ) {
        this.lockingUser = lockingUser;
    }

}
