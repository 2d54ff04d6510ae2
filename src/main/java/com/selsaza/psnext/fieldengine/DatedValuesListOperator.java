/*
 * Collects the dated field's per-slot values into a FieldListData, one added value per slot
 * visited by the slot walk in DatedXXXOperator.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;

/**
 * This is the implementation of the Slot-Data operator DatedValuesList
 *  
 */
public class DatedValuesListOperator extends DatedXXXOperator {

    /**
     * Constructor.
     *  
     */
    public DatedValuesListOperator(int valuesType) {
        super(valuesType);
        initResource(messages, "DatedValuesList"); // $NON-NLS-1$
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        return messages.getString("DatedValuesList"); // $NON-NLS-1$
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return "DatedValuesList"; // $NON-NLS-1$
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public FieldData computeField(FieldSandbox sandbox, Field field) throws Exception {
        // When there are no slots, the result is a list built around the field's data, cloned
        // without an operator.
        FieldData data = field.cloneData(sandbox, (FieldDataOperator) null);
        return new FieldListData(sandbox, data);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public FieldData combine(FieldSandbox sandbox, FieldData currentResult, FieldData newData, Slot availableSlot) throws FieldOperateException {
        FieldListData theData;
        // DatedXXXOperator.computeData passes null on the first slot, so a new list is built from
        // a clone of that slot's value. Later calls reuse the same list object.
        if (currentResult instanceof FieldListData) {
            theData = (FieldListData) currentResult;
        } else {
            theData = new FieldListData(sandbox, (FieldData) newData.clone());
        }
        // Each slot's value is added, including the first, after the list has been built from its
        // clone.
        theData.addValue(newData);
        return theData;
    }

}
