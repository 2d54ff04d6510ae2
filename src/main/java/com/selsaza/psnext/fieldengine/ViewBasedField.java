package com.selsaza.psnext.fieldengine;

/**
 * A field whose values come from a column of a custom view: the source field is that column.
 */
public interface ViewBasedField {
    /** The view column the values are taken from. */
    public Field getSourceField();
}
