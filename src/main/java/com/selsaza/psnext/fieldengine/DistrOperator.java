/*
 * Evaluates only the first parameter within a slot, and validates to a copy of that field's data
 * so the result keeps its type.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * The distributed value of a field: its value within the time slot being evaluated (a column of a
 * time-phased grid), rather than its total.
 */
public class DistrOperator extends FieldDataOperator {
    public DistrOperator(int id) {
        super(id);
        initResource(FieldDataOperator.messages, "Distr");
    }

    @Override
    public String getTitle() {
        return "Distr";
    }

    @Override
    public int getOperatorCode() {
        return 1;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList fields, FieldDataOperator op) throws Exception {
        // Only the first field counts; any further entries in fields are not read.
        return ((Field) fields.get(0)).cloneData(sandbox, op);
    }

    @Override
    public FieldData getData(FieldSandbox sandbox, ArrayList fields, FieldDataProvider provider, Slot slot,
            ExtIterator dates, FieldDataOperator op, boolean recoverable) throws FieldGetDataException {
        // Without a slot from the caller, the range comes from getSlot for the first field and the
        // provider; a given slot is used as it is.
        Slot range = slot != null ? slot : getSlot(sandbox, (Field) fields.get(0), provider);
        return evaluateField(sandbox, (Field) fields.get(0), provider, range, dates, null, recoverable);
    }
}
