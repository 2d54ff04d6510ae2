package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.util.Slot;

/**
 * The container of a rendered field
 */

public interface FieldCellRendererContainer
{
    /**
     * Sandbox in which the field is read.
     */
    public abstract Sandbox getSandbox();


    public abstract FieldDataProvider getFieldDataProvider();

    /** The form other classes use for getFieldDataProvider(). */
    default FieldDataProvider getDataProvider() {
        return getFieldDataProvider();
    }

    default FieldDataProvider getProvider() {
        return getFieldDataProvider();
    }


    public abstract Field getField();


    public abstract Slot getSlot();
    
    /** Returns the value of this field. */
    public Object getValue();
}
