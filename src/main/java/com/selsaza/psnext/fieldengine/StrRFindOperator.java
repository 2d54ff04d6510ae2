/*
 * Searches a text backwards for another text and returns the index where it was found, or -1, as
 * integer field data. validate requires two text parameters, then an optional numeric start. Only
 * after that start may a type-code-3 parameter follow, which acts as the case flag; validate then
 * answers with a FieldIntegerData. fetchData evaluates the parameters, lowercases both texts
 * unless the flag is true, and passes them to String.lastIndexOf.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * StrRFindOperator gives the position (from 0) of the last occurrence of a text in another, searching backwards from an optional position, case sensitive when the optional flag says so; -1 when not found.
 */
public class StrRFindOperator extends FieldDataOperator {
    public StrRFindOperator(int rowOrder) {
        super(rowOrder);
        initResource(FieldDataOperator.messages, "TextRFind");
    }

    @Override
    public String getTitle() {
        return "TextRFind";
    }

    @Override
    public int getOperatorCode() {
        return 2;
    }

    @Override
    public boolean matchesCode(int code) {
        // Codes 2 to 4 are accepted, a range that includes getOperatorCode's value, matching the
        // two to four parameters that validate and fetchData handle.
        return code >= 2 && code <= 4;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList params, FieldDataOperator customizedOperator) throws Exception {
        checkText(sandbox, params, 0, customizedOperator, "FirstParamText");
        checkText(sandbox, params, 1, customizedOperator, "SecondParamFuncXText");
        // Parameters are positional, so the flag is examined only when a start parameter is also
        // given.
        if (params.size() > 2) {
            checkNumber(sandbox, params, 2, customizedOperator, "ThirdParamFuncXNumStart");
            // The fourth parameter must have type code 3; anything else raises the
            // FourthParamFuncXYesNo message.
            if (params.size() > 3 && ((Field) params.get(3)).cloneData(sandbox, customizedOperator).getTypeCode() != 3)
                throw new Exception(MessageFormat.format(messages.getString("FourthParamFuncXYesNo"), new Object[] { getDisplayName() }));
        }
        return new FieldIntegerData();
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, ArrayList params, FieldDataProvider fp, Slot slot, ExtIterator eit,
            FieldDataOperator customizedOperator, boolean calculatedCPField) throws FieldGetDataException {
        String s = text(sandbox, params, 0, fp, slot, eit, calculatedCPField);
        String what = text(sandbox, params, 1, fp, slot, eit, calculatedCPField);
        // The default start is the text length, so the whole text is searched from its end.
        int from = s.length();
        boolean caseSensitive = false;
        if (params.size() > 2) {
            // No clamping is done here: lastIndexOf treats a start past the end as the end, and a
            // negative start as not found, giving -1.
            from = number(sandbox, params, 2, fp, slot, eit, calculatedCPField);
            if (params.size() > 3) {
                FieldData c = evaluateField(sandbox, (Field) params.get(3), fp, slot, eit, null, calculatedCPField);
                // A null flag means case-insensitive; a non-null value is cast to
                // FieldBooleanData, which relies on the type code 3 check in validate.
                caseSensitive = c != null && ((FieldBooleanData) c).getValue();
            }
        }
        // A case-insensitive search lowercases both texts with the default locale before
        // comparing.
        if (!caseSensitive) {
            s = s.toLowerCase();
            what = what.toLowerCase();
        }
        // "abcABC" searched for "bc" from 6 gives 4 case-insensitively; with the flag true it
        // gives 1, because only the "bc" at index 1 matches exactly.
        return new FieldIntegerData(sandbox, s.lastIndexOf(what, from));
    }

    private String text(FieldSandbox sandbox, ArrayList params, int i, FieldDataProvider fp, Slot slot, ExtIterator eit,
            boolean calculatedCPField) throws FieldGetDataException {
        FieldData d = evaluateField(sandbox, (Field) params.get(i), fp, slot, eit, null, calculatedCPField);
        // A null value becomes "", and lastIndexOf of "" returns the clamped start itself.
        return d == null ? "" : d.toString();
    }

    private int number(FieldSandbox sandbox, ArrayList params, int i, FieldDataProvider fp, Slot slot, ExtIterator eit,
            boolean calculatedCPField) throws FieldGetDataException {
        FieldData d = evaluateField(sandbox, (Field) params.get(i), fp, slot, eit, null, calculatedCPField);
        // The start index is truncated from a double, with null read as 0.
        return d == null ? 0 : (int) d.getDoubleValue();
    }

    private void checkText(FieldSandbox sandbox, ArrayList params, int i, FieldDataOperator op, String key) throws Exception {
        // The text parameters must have type code 2; otherwise the message under key is thrown.
        if (((Field) params.get(i)).cloneData(sandbox, op).getTypeCode() != 2)
            throw new Exception(MessageFormat.format(messages.getString(key), new Object[] { getDisplayName() }));
    }

    private void checkNumber(FieldSandbox sandbox, ArrayList params, int i, FieldDataOperator op, String key) throws Exception {
        int t = ((Field) params.get(i)).cloneData(sandbox, op).getTypeCode();
        if (t != 0 && t != 1)
            throw new Exception(MessageFormat.format(messages.getString(key), new Object[] { getDisplayName() }));
    }
}
