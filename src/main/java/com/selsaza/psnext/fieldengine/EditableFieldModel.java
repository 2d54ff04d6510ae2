package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;

/**
 * Decides, for the form or panel showing fields, whether a field of a provider may be edited there.
 */
public interface EditableFieldModel {
    /**
     * @param slot the time range of the value, null for plain values
     * @return true when the field's value may be changed through this model
     */
    public boolean isEditable(FieldSandbox sandbox, FieldDataProvider dataProvider, Field field, Slot slot);
}
