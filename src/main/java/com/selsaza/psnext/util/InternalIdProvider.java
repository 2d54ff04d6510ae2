package com.selsaza.psnext.util;

/**
 * An object with an internal id (its key in the database).
 */
public interface InternalIdProvider
{
    public long getInternalId();
}
