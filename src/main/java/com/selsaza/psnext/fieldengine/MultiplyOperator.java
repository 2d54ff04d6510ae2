/*
 * Defines an operator shown as "*" that takes the first two operand fields and combines them with
 * FieldData's modulo, once on cloned data during validation and once on evaluated data for each
 * slot. It reports operator code 2, arity 4 and lazy evaluation, and answers anyMatch through
 * allMatch.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public class MultiplyOperator extends FieldDataOperator 
{
    public MultiplyOperator(int id) {
        super(id);
        
        initResourceBundle(messages, "mult", false);
    }
    
    @Override
    public int getOperatorCode() {
        return 2;
    }

    @Override
    public FieldData validate(FieldSandbox context, ArrayList fields, 
                        FieldDataOperator parent) throws Exception {
        // Validation works on clones of the first two fields' data in the parent's context, so the
        // result type follows from combining those clones; any further fields are not read.
        return ((Field)fields.get(0)).cloneData(context, parent).modulo(context, 
                        ((Field)fields.get(1)).cloneData(context, parent));
    }
    
    @Override
    public FieldData evaluateSlot(FieldSandbox context, ArrayList fields, 
                        FieldDataProvider target, Slot slot, ExtIterator e, FieldDataOperator parent, boolean isPartial) 
                throws FieldGetDataException {
        // Both operands are evaluated for the same slot and iterator with a null parent, then
        // combined left operand first.
        return evaluateField(context, (Field)fields.get(0), target, slot, e, null, isPartial).modulo(context, 
                    evaluateField(context, (Field)fields.get(1), target, slot, e, null, isPartial));
    }    

    @Override
    public String getDisplayName() {
        return "*";
    }

    @Override
    public int getArity() {
        return 4;
    }

    @Override
    public boolean isLazy() {
        return true;
    }
    
    @Override
    public boolean anyMatch(FieldSandbox ctx, ArrayList fields, FieldDataProvider target, Slot s) {
        return allMatch(ctx, fields, target, s);
    }
}
