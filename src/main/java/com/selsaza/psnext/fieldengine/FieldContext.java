package com.selsaza.psnext.fieldengine;

/**
 * A marker interface for a context in which fields compute data.
 */
public interface FieldContext {
}
