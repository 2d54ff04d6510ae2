package com.selsaza.psnext.util;

/**
 * The interface to an object which can test two Object instances
 * for equality.
 */
public interface
Equalator
{
    /**
     * Request that we compare these two objects for equality.
     * Return true if they are equal.
     */
    public boolean
    areEqual(Object a,Object b);
}
