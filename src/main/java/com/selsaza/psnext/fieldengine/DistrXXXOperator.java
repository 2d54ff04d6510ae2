package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Base of the operators that fold the values of several distributed fields into one, slot by
 * slot: each subclass says how one field's value is typed (operate) and how two values fold
 * (combine).
 */
public abstract class DistrXXXOperator extends FieldDataOperator {
    public DistrXXXOperator(int id) {
        super(id);
    }

    /** The result of the operator on one field, as a type check. */
    public abstract FieldData operate(FieldSandbox sandbox, Field field) throws Exception;

    /** Folds a value into the result so far (null at first). */
    public abstract FieldData combine(FieldSandbox sandbox, FieldData result, FieldData value) throws FieldOperateException;

    @Override
    public int getOperatorCode() {
        return 2;
    }

    @Override
    public boolean matchesCode(int code) {
        return code >= 1;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList fields, FieldDataOperator op) throws Exception {
        if (fields.size() == 1)
            return operate(sandbox, (Field) fields.get(0));
        FieldData result = null;
        for (int i = 0; i < fields.size(); i++)
            result = combine(sandbox, result, ((Field) fields.get(i)).cloneData(sandbox, op));
        return result;
    }

    /** Folds the values the fields have in the slot; fields without a value are left out. */
    @Override
    public FieldData getData(FieldSandbox sandbox, ArrayList fields, FieldDataProvider provider, Slot slot,
            ExtIterator dates, FieldDataOperator op, boolean recoverable) throws FieldGetDataException {
        FieldData result = null;
        for (int i = 0; i < fields.size(); i++) {
            FieldData value = evaluateField(sandbox, (Field) fields.get(i), provider, slot, dates, null, recoverable);
            if (value != null)
                result = combine(sandbox, result, (FieldData) value.clone());
        }
        return result;
    }
}
