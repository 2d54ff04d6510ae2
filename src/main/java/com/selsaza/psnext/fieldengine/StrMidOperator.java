/*
 * Cuts a substring out of a text, starting at an index and running for a given length or to the
 * end, and returns it as string field data. validate checks for a text first parameter, a numeric
 * start and, when present, a numeric length, and answers with a FieldStringData. fetchData clamps
 * start and end into the text, so out-of-range numbers never make substring throw.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * StrMidOperator returns the characters of a text from a start position (counted from 0, as TextFind gives it), as many as the optional length says or else to the end.
 */
public class StrMidOperator extends FieldDataOperator {
    public StrMidOperator(int rowOrder) {
        super(rowOrder);
        initResource(FieldDataOperator.messages, "TextMid");
    }

    @Override
    public String getTitle() {
        return "TextMid";
    }

    @Override
    public int getOperatorCode() {
        return 2;
    }

    @Override
    public boolean matchesCode(int code) {
        // Codes 2 and 3 are accepted, a range that includes the value getOperatorCode returns;
        // validate and fetchData likewise handle both two and three parameters.
        return code >= 2 && code <= 3;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList params, FieldDataOperator customizedOperator) throws Exception {
        checkText(sandbox, params, 0, customizedOperator, "FirstParamText");
        checkNumber(sandbox, params, 1, customizedOperator, "SecondParamFuncXNumStart");
        // The length parameter is optional and is type-checked only when it is supplied.
        if (params.size() > 2)
            checkNumber(sandbox, params, 2, customizedOperator, "ThirdParamFuncXNumLength");
        return new FieldStringData();
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, ArrayList params, FieldDataProvider fp, Slot slot, ExtIterator eit,
            FieldDataOperator customizedOperator, boolean calculatedCPField) throws FieldGetDataException {
        String s = text(sandbox, params, 0, fp, slot, eit, calculatedCPField);
        // Start is clamped to the range 0 to length: for "hello", -3 becomes 0 and 10 becomes 5,
        // which later gives "".
        int start = Math.min(s.length(), Math.max(0, number(sandbox, params, 1, fp, slot, eit, calculatedCPField)));
        // Without a length parameter the substring runs to the end of the text.
        int end = s.length();
        if (params.size() > 2)
            end = (int) Math.min(s.length(), (long) start + Math.max(0, number(sandbox, params, 2, fp, slot, eit, calculatedCPField)));
        // Because 0 <= start <= end <= length holds here, substring cannot throw.
        return new FieldStringData(sandbox, s.substring(start, end));
    }

    private String text(FieldSandbox sandbox, ArrayList params, int i, FieldDataProvider fp, Slot slot, ExtIterator eit,
            boolean calculatedCPField) throws FieldGetDataException {
        FieldData d = evaluateField(sandbox, (Field) params.get(i), fp, slot, eit, null, calculatedCPField);
        // A null value becomes "", which clamps start and end to 0 and returns "".
        return d == null ? "" : d.toString();
    }

    private int number(FieldSandbox sandbox, ArrayList params, int i, FieldDataProvider fp, Slot slot, ExtIterator eit,
            boolean calculatedCPField) throws FieldGetDataException {
        FieldData d = evaluateField(sandbox, (Field) params.get(i), fp, slot, eit, null, calculatedCPField);
        // Start and length arrive as doubles and are truncated, so 1.7 is read as 1 and null as 0.
        return d == null ? 0 : (int) d.getDoubleValue();
    }

    private void checkText(FieldSandbox sandbox, ArrayList params, int i, FieldDataOperator op, String key) throws Exception {
        // Type code 2 is required for the text parameter; otherwise the message under key is
        // thrown with the display name.
        if (((Field) params.get(i)).cloneData(sandbox, op).getTypeCode() != 2)
            throw new Exception(MessageFormat.format(messages.getString(key), new Object[] { getDisplayName() }));
    }

    private void checkNumber(FieldSandbox sandbox, ArrayList params, int i, FieldDataOperator op, String key) throws Exception {
        // Start and length must both have type code 0 or 1.
        int t = ((Field) params.get(i)).cloneData(sandbox, op).getTypeCode();
        if (t != 0 && t != 1)
            throw new Exception(MessageFormat.format(messages.getString(key), new Object[] { getDisplayName() }));
    }
}
