package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * StrLeftOperator returns the first (leftmost) characters in a string.
 */

public class StrLeftOperator extends FieldDataOperator {
    /**
     * Constructor of StrLeft
     * @param rowOrder value passed to the superclass
     */

    public StrLeftOperator(int rowOrder) {
        super(rowOrder);
        initResource(FieldDataOperator.messages, "TextLeft");
    }

    /**
     * Gets the name of the operator.
     * @return the name of the operator
     */

    @Override
    public String getTitle() {
        return "TextLeft";
    }

    /**
     * Returns the number of parameters of this operator.
     * @return always returns 2
     */

    @Override
    public int getOperatorCode() {
        return 2;
    }

    /**
     * Indicates that this operator is a constant operator.
     * @return always returns true
     */

    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * Validates all or part of the parameters assigned to this field.
     * @param sandbox The interface to the database and associated data.
     * @param params The parameter list for this operator.
     * @param customizedOperator The optional (may be null) field data operator that customizes
     * behavior.
     * @return An object giving the data type of the data returned by the operation.
     * @exception Exception if the operation is not valid.
     */

    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList params, FieldDataOperator customizedOperator) throws Exception {
        if (((Field) params.get(0)).cloneData(sandbox, customizedOperator).getTypeCode() != 2) {
            throw new Exception(MessageFormat.format(messages.getString("FirstParamText"), new Object[] {getDisplayName()}));
        }

        FieldData data = ((Field) params.get(1)).cloneData(sandbox, customizedOperator);

        // The length may have type code 0 or 1; fetchData truncates it to an int.
        if ((data.getTypeCode() != 1) && (data.getTypeCode() != 0)) {
            throw new Exception(MessageFormat.format(messages.getString("SecondParamFuncXNumLength"), new Object[] {getDisplayName()}));
        }

        return new FieldStringData();
    }

    /**
     * Extracts the first (leftmost) characters from a string.
     * @param sandbox The interface to the database and associated data.
     * @param params The parameter list for this operator.
     * @param fp The data provider to which this data applies.
     * @param slot A time slot in which the data is defined.
     * @param eit The resource slots to which this data applies.
     * @param customizedOperator The optional (may be null) field data operator that customizes
     * behavior.
     * @param calculatedCPField indicates if the critical path should be calculated
     * for this field.
     * @return substring of the string specified, starting from left; a negative
     * length is treated as zero
     * @throws FieldGetDataException if thrown by nested functions
     */

    @Override
    public FieldData fetchData(FieldSandbox sandbox, ArrayList params, FieldDataProvider fp, Slot slot, ExtIterator eit, FieldDataOperator customizedOperator, boolean calculatedCPField) throws FieldGetDataException {
        FieldStringData param1 = (FieldStringData) evaluateField(sandbox, (Field) params.get(0), fp, slot, eit, null, calculatedCPField);
        // A negative length is clamped to 0, giving an empty string; 2.7 becomes 2.
        int offset = Math.max(0, (int) evaluateField(sandbox, (Field) params.get(1), fp, slot, eit, null, calculatedCPField).getDoubleValue());
        String param1Str = param1.toString();

        // When the length reaches or exceeds the string length, the original data object is
        // returned instead of a new copy: "abc" with length 5 gives "abc".
        return ((offset < param1Str.length()) ? new FieldStringData(sandbox, param1Str.substring(0, offset)) : param1);
    }
}
