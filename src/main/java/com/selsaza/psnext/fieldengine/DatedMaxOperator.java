/*
 * Combines the dated field's per-slot values by calling append on the running result, using the
 * slot walk in DatedXXXOperator.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;

/**
 * This is the implementation of the Slot-Data operator Max
 *  
 */
public class DatedMaxOperator extends DatedXXXOperator {

    /**
     * Constructor.
     *  
     */
    public DatedMaxOperator(int maxType) {
        super(maxType);
        initResource(messages, "DatedMax"); // $NON-NLS-1$
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return "DatedMaxVal"; // $NON-NLS-1$
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public FieldData computeField(FieldSandbox sandbox, Field field) throws Exception {
        // The no-slot result is the field's cloned data appended to itself.
        FieldData data = field.cloneData(sandbox, this);
        return (data.append(sandbox, data));
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public FieldData combine(FieldSandbox sandbox, FieldData currentResult, FieldData newData, Slot availableSlot) throws FieldOperateException {
        // The first slot's value seeds the result, and each later value is appended into it.
        if (currentResult == null) {
            return (newData);
        } else {
            return currentResult.append(sandbox, newData);
        }
    }

}
