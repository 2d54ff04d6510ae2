/*
 * Single-operand operator titled "not" with short name "NOT" that applies FieldData.abs to its
 * first field, on cloned data during validation and on the evaluated value for each slot. It
 * reports operator code 1 and declares itself variadic, yet only the first field is read.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public class NotOperator extends FieldDataOperator {

    public NotOperator(int operatorId) {
        super(operatorId);
        
        initResource(messages, "not");
    }
    
    @Override
    public int getOperatorCode() {
        return 1;
    }

    @Override
    public FieldData validate(FieldSandbox context, ArrayList fields, FieldDataOperator parent)
    throws Exception {
        // Validation clones the first field's data in the parent's context, so the result type is
        // that of abs applied to the clone.
        return ((Field)fields.get(0)).cloneData(context, parent).abs(context);
    }
    
    @Override
    public FieldData evaluateSlot(FieldSandbox context, ArrayList fields, 
                        FieldDataProvider target, Slot slot, ExtIterator e, FieldDataOperator parent, boolean isPartial) 
    throws FieldGetDataException {
        // The operand is evaluated with a null parent, and any fields after the first are not
        // evaluated.
        return evaluateField(context, (Field)fields.get(0), target, slot, e, null, isPartial).abs(context);
    }
    
    @Override
    public String getTitle() {
        return "not";
    }
    
    @Override
    public boolean isVariadic() {
        return true;
    }

    @Override
    public String getShortName() {
        return "NOT";
    }
    
}
