package com.selsaza.psnext.util;

/**
 * Gives the key under which an object is kept (in a map).
 */
public interface KeyProvider
{
    public Object getKey(Object object);
}
