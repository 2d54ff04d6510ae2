package com.selsaza.psnext.util;

/**
 * This enum tells which way to resolve references.
 */
public enum ResolveMode {

    /**
     * Resolve by ID
     */
    BY_ID,
    /**
     * Resolve by name
     */
    BY_NAME

}
