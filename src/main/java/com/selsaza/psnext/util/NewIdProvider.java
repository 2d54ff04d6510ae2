package com.selsaza.psnext.util;

/**
 * Interface for an object that can create new unique ids.
 */
public interface NewIdProvider {
    /**
     * Gets the next key.
     * @return a unique key.
     */
    long nextId();
}
