package com.selsaza.psnext.fieldengine;

/**
 * A field context that chooses the format a field's value is shown in.
 */
public interface FieldFormatProvider {
    /** The format for the field's value of the provider, or null for the field's own. */
    public FieldFormat formatFor(FieldSandbox sandbox, Field field, FieldDataProvider provider);
}
