/*
 * Builds a new list field value from a slice of another. validate checks that the optional start
 * and count parameters have type code 0 or 1. It returns the first parameter's cloned data as the
 * result type, wrapped with toFieldList when that data is not already a FieldListData. fetchData
 * does the same wrapping on the evaluated value, then copies the chosen elements one by one into a
 * fresh list made from copyTemplate.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * SubListOperator returns part of a list: the elements from a start index (counted from 0, as
 * NthInList counts) on, as many as the optional count says or else to the end. A value that is
 * not a list counts as a list of one.
 */
public class SubListOperator extends FieldDataOperator {
    public SubListOperator(int id) {
        super(id);
        initResource(FieldDataOperator.messages, "SubList");
    }

    @Override
    public String getTitle() {
        return "SubList";
    }

    @Override
    public int getOperatorCode() {
        return 2;
    }

    @Override
    public boolean matchesCode(int code) {
        // Codes 2 and 3 are accepted, a range that includes getOperatorCode's value; fetchData
        // also copes with fewer parameters by using defaults.
        return code >= 2 && code <= 3;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList params, FieldDataOperator op) throws Exception {
        FieldData list = ((Field) params.get(0)).cloneData(sandbox, op);
        // The loop stops at index 2, so only the start and count are type-checked, and the message
        // key tells which of the two failed.
        for (int i = 1; i < params.size() && i < 3; i++) {
            int t = ((Field) params.get(i)).cloneData(sandbox, op).getTypeCode();
            if (t != 0 && t != 1)
                throw new Exception(MessageFormat.format(messages.getString(i == 1 ? "SecondParamFuncXNumStart"
                        : "ThirdParamFuncXNumLength"), new Object[] { getDisplayName() }));
        }
        // The result type is always a list, so a single value is treated as a list of one.
        return list instanceof FieldListData ? list : toFieldList(sandbox, list);
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, ArrayList params, FieldDataProvider fp, Slot slot, ExtIterator eit,
            FieldDataOperator op, boolean calculatedCPField) throws FieldGetDataException {
        FieldData data = evaluateField(sandbox, (Field) params.get(0), fp, slot, eit, null, calculatedCPField);
        FieldListData list = data instanceof FieldListData ? (FieldListData) data : toFieldList(sandbox, data);
        // Start defaults to 0 and is truncated from a double.
        int start = params.size() > 1 ? (int) evaluateField(sandbox, (Field) params.get(1), fp, slot, eit, null,
                calculatedCPField).getDoubleValue() : 0;
        // Without a count, Integer.MAX_VALUE lets the loop run to the end of the list.
        int count = params.size() > 2 ? (int) evaluateField(sandbox, (Field) params.get(2), fp, slot, eit, null,
                calculatedCPField).getDoubleValue() : Integer.MAX_VALUE;
        FieldListData result = new FieldListData(sandbox, list.copyTemplate());
        // A negative start is read as 0.
        start = Math.max(0, start);
        // i - start is the number of elements copied so far; for [a,b,c,d] with start 1 and count
        // 2 the result is [b,c], while a start at or past the size, or a count of 0 or less, gives
        // an empty list.
        for (int i = start; i < list.size() && i - start < count; i++)
            result.addData(list.getElement(i));
        return result;
    }
}
