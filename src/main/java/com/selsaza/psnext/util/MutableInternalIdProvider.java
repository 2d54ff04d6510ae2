/*
 * Lets the internal id reported by InternalIdProvider be assigned afterwards.
 */
package com.selsaza.psnext.util;

public interface MutableInternalIdProvider extends InternalIdProvider {
    void setInternalId(long id);
}
