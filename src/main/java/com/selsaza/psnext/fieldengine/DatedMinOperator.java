/*
 * Combines the dated field's per-slot values by calling assign on the running result, using the
 * slot walk in DatedXXXOperator.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;

/**
 * This is the implementation of the Slot-Data operator Min
 *  
 */
public class DatedMinOperator extends DatedXXXOperator {

    /**
     * Constructor.
     *  
     */
    public DatedMinOperator(int minType) {
        super(minType);
        initResource(messages, "DatedMin"); // $NON-NLS-1$
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return "DatedMinVal"; // $NON-NLS-1$
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public FieldData computeField(FieldSandbox sandbox, Field field) throws Exception {
        // The no-slot result is the field's cloned data assigned from itself.
        FieldData data = field.cloneData(sandbox, this);
        return (data.assign(sandbox, data));
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public FieldData combine(FieldSandbox sandbox, FieldData currentResult, FieldData newData, Slot availableSlot) throws FieldOperateException {
        // The first slot's value seeds the result, and each later value is passed to assign on the
        // running result.
        if (currentResult == null) {
            return (newData);
        } else {
            return currentResult.assign(sandbox, newData);
        }
    }

}
