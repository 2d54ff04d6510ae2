/*
 * Evaluates one text parameter and returns its characters in reverse order as string field data.
 * validate requires type code 2 for that parameter and answers with a new FieldStringData as the
 * result type. fetchData evaluates the parameter for the given provider, slot and iterator.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * StrReverseOperator returns the characters of a text in reverse order.
 */
public class StrReverseOperator extends FieldDataOperator {
    /**
     * Hands the row order to the base class and loads the messages registered under TextReverse.
     */
    public StrReverseOperator(int rowOrder) {
        super(rowOrder);
        initResource(FieldDataOperator.messages, "TextReverse");
    }

    @Override
    public String getTitle() {
        return "TextReverse";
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
    public FieldData validate(FieldSandbox sandbox, ArrayList params, FieldDataOperator customizedOperator) throws Exception {
        // The message key FirstParamText is used when the single parameter does not have type code
        // 2.
        checkText(sandbox, params, 0, customizedOperator, "FirstParamText");
        return new FieldStringData();
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, ArrayList params, FieldDataProvider fp, Slot slot, ExtIterator eit,
            FieldDataOperator customizedOperator, boolean calculatedCPField) throws FieldGetDataException {
        // StringBuffer.reverse keeps surrogate pairs together, so characters outside the Basic
        // Multilingual Plane stay intact; "abc" gives "cba", and a null value gives "".
        return new FieldStringData(sandbox, new StringBuffer(text(sandbox, params, 0, fp, slot, eit, calculatedCPField)).reverse().toString());
    }

    private String text(FieldSandbox sandbox, ArrayList params, int i, FieldDataProvider fp, Slot slot, ExtIterator eit,
            boolean calculatedCPField) throws FieldGetDataException {
        FieldData d = evaluateField(sandbox, (Field) params.get(i), fp, slot, eit, null, calculatedCPField);
        // Null is read as "", so the reversal always has a string.
        return d == null ? "" : d.toString();
    }

    private int number(FieldSandbox sandbox, ArrayList params, int i, FieldDataProvider fp, Slot slot, ExtIterator eit,
            boolean calculatedCPField) throws FieldGetDataException {
        FieldData d = evaluateField(sandbox, (Field) params.get(i), fp, slot, eit, null, calculatedCPField);
        // A null value counts as 0, and the cast truncates toward zero.
        return d == null ? 0 : (int) d.getDoubleValue();
    }

    private void checkText(FieldSandbox sandbox, ArrayList params, int i, FieldDataOperator op, String key) throws Exception {
        // Any type code other than 2 raises an Exception built from the message under key and the
        // display name.
        if (((Field) params.get(i)).cloneData(sandbox, op).getTypeCode() != 2)
            throw new Exception(MessageFormat.format(messages.getString(key), new Object[] { getDisplayName() }));
    }

    private void checkNumber(FieldSandbox sandbox, ArrayList params, int i, FieldDataOperator op, String key) throws Exception {
        // Only type codes 0 and 1 are accepted.
        int t = ((Field) params.get(i)).cloneData(sandbox, op).getTypeCode();
        if (t != 0 && t != 1)
            throw new Exception(MessageFormat.format(messages.getString(key), new Object[] { getDisplayName() }));
    }
}
