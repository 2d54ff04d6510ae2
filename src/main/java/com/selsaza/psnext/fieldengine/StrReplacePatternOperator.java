/*
 * Replaces every match of a regular expression in a text with a literal replacement and returns
 * the result as string field data. validate demands type code 2 for all three parameters (text,
 * pattern, replacement) and answers with a FieldStringData. fetchData evaluates all three and
 * compiles the pattern on each call. If the pattern does not compile, it returns the evaluated
 * text unchanged.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * StrReplacePatternOperator replaces every part of a text that matches a regular expression by a replacement text; a bad pattern leaves the text as it is.
 */
public class StrReplacePatternOperator extends FieldDataOperator {
    /**
     * Loads the messages registered under TextReplacePattern after the base class stores the row
     * order.
     */
    public StrReplacePatternOperator(int rowOrder) {
        super(rowOrder);
        initResource(FieldDataOperator.messages, "TextReplacePattern");
    }

    @Override
    public String getTitle() {
        return "TextReplacePattern";
    }

    @Override
    public int getOperatorCode() {
        return 3;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList params, FieldDataOperator customizedOperator) throws Exception {
        checkText(sandbox, params, 0, customizedOperator, "FirstParamText");
        checkText(sandbox, params, 1, customizedOperator, "SecondParamFuncXText");
        checkText(sandbox, params, 2, customizedOperator, "ThirdParamFuncXText");
        return new FieldStringData();
    }

    @Override
    public FieldData fetchData(FieldSandbox sandbox, ArrayList params, FieldDataProvider fp, Slot slot, ExtIterator eit,
            FieldDataOperator customizedOperator, boolean calculatedCPField) throws FieldGetDataException {
        String s = text(sandbox, params, 0, fp, slot, eit, calculatedCPField);
        String pattern = text(sandbox, params, 1, fp, slot, eit, calculatedCPField);
        // All three parameters are evaluated before compiling, and any that evaluates to null
        // takes part as "".
        String replacement = text(sandbox, params, 2, fp, slot, eit, calculatedCPField);
        try {
            // quoteReplacement makes $ and \ in the replacement literal, so "$1" is inserted as
            // written rather than read as a group reference; "a1b22" with pattern "\d+" and
            // replacement "#" gives "a#b#", and an empty pattern matches at every position, so
            // "ab" with "" and "-" gives "-a-b-".
            return new FieldStringData(sandbox, Pattern.compile(pattern).matcher(s)
                    .replaceAll(Matcher.quoteReplacement(replacement)));
        } catch (PatternSyntaxException e) {
            // Only syntax errors are caught; the text comes back as evaluated, with null already
            // turned into "".
            return new FieldStringData(sandbox, s);
        }
    }

    private String text(FieldSandbox sandbox, ArrayList params, int i, FieldDataProvider fp, Slot slot, ExtIterator eit,
            boolean calculatedCPField) throws FieldGetDataException {
        FieldData d = evaluateField(sandbox, (Field) params.get(i), fp, slot, eit, null, calculatedCPField);
        // A null value becomes "", so replaceAll always has a string to work on.
        return d == null ? "" : d.toString();
    }

    private int number(FieldSandbox sandbox, ArrayList params, int i, FieldDataProvider fp, Slot slot, ExtIterator eit,
            boolean calculatedCPField) throws FieldGetDataException {
        FieldData d = evaluateField(sandbox, (Field) params.get(i), fp, slot, eit, null, calculatedCPField);
        // Null is read as 0 and fractions are truncated toward zero.
        return d == null ? 0 : (int) d.getDoubleValue();
    }

    private void checkText(FieldSandbox sandbox, ArrayList params, int i, FieldDataOperator op, String key) throws Exception {
        // All three parameters go through this check, and any type code other than 2 fails with
        // the message under key.
        if (((Field) params.get(i)).cloneData(sandbox, op).getTypeCode() != 2)
            throw new Exception(MessageFormat.format(messages.getString(key), new Object[] { getDisplayName() }));
    }

    private void checkNumber(FieldSandbox sandbox, ArrayList params, int i, FieldDataOperator op, String key) throws Exception {
        int t = ((Field) params.get(i)).cloneData(sandbox, op).getTypeCode();
        if (t != 0 && t != 1)
            throw new Exception(MessageFormat.format(messages.getString(key), new Object[] { getDisplayName() }));
    }
}
