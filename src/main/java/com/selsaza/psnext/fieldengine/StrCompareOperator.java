package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * StrCompareOperator compares two strings.
 */

public class StrCompareOperator extends FieldDataOperator {
    /**
     * Constructor of StrCompareOperator.
     * @param rowOrder value passed to the superclass
     */

    public StrCompareOperator(int rowOrder) {
        super(rowOrder);
        initResource(FieldDataOperator.messages, "TextCompare");
    }

    /**
     * Gets the name of the operator.
     * @return the name of the operator
     */

    @Override
    public String getTitle() {
        return "TextCompare";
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
     * Indicates whether this operator accepts the given number of parameters.
     * @param dataTypeCode the number of parameters.
     * @return true for two or three parameters, false if not
     */

    @Override
    public boolean matchesCode(int dataTypeCode) {
        // Two or three parameters are accepted; the optional third one selects case sensitivity.
        return ((dataTypeCode >= 2) && (dataTypeCode <= 3));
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
     * @exception Exception if the operation is not valid
     */

    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList params, FieldDataOperator customizedOperator) throws Exception {
        if (((Field) params.get(0)).cloneData(sandbox, customizedOperator).getTypeCode() != 2) {
            throw new Exception(MessageFormat.format(messages.getString("FirstParamText"), new Object[] {getDisplayName()}));
        }

        if (((Field) params.get(1)).cloneData(sandbox, customizedOperator).getTypeCode() != 2) {
            throw new Exception(MessageFormat.format(messages.getString("SecondParamFuncXText"), new Object[] {getDisplayName()}));
        }

        // The third parameter, when given, must have type code 3, which fetchData casts to
        // FieldBooleanData.
        if (((params.size() > 2) && (((Field) params.get(2)).cloneData(sandbox, customizedOperator).getTypeCode() != 3))) {
            throw new Exception(MessageFormat.format(messages.getString("ThirdParamFuncXYesNo"), new Object[] {getDisplayName()}));
        }

        // for now, we return an integer
        return new FieldIntegerData();
    }

    /**
     * Determine the ordering of two strings.
     * @param sandbox The interface to the database and associated data.
     * @param params The parameter list for this operator.
     * @param fp The data provider to which this data applies.
     * @param slot A time slot in which the data is defined.
     * @param eit The resource slots to which this data applies.
     * @param customizedOperator The optional (may be null) field data operator that customizes
     * behavior.
     * @param calculatedCPField indicates if the critical path should be calculated
     * for this field.
     * @return the result of comparing the two strings
     * @throws FieldGetDataException if thrown by nested functions
     */

    @Override
    public FieldData fetchData(FieldSandbox sandbox, ArrayList params, FieldDataProvider fp, Slot slot, ExtIterator eit, FieldDataOperator customizedOperator, boolean calculatedCPField) throws FieldGetDataException {
        FieldStringData param1 = (FieldStringData) evaluateField(sandbox, (Field) params.get(0), fp, slot, eit, null, calculatedCPField);
        FieldStringData param2 = (FieldStringData) evaluateField(sandbox, (Field) params.get(1), fp, slot, eit, null, calculatedCPField);

        // case sensitive unless the optional third parameter says otherwise
        boolean caseSensitive = true;
        int compared;

        if (params.size() > 2) {
            caseSensitive = ((FieldBooleanData) evaluateField(sandbox, (Field) params.get(2), fp, slot, eit, null, calculatedCPField)).getValue();
        }

        String param1Str = param1.toString();
        String param2Str = param2.toString();

        if (caseSensitive) {
            // The integer returned is whatever the Util comparison returns; only its sign order is
            // meaningful to callers.
            compared = Util.compare(param1Str, param2Str);
        } else {
            compared = Util.compareIgnoreCase(param1Str, param2Str);
        }

        return new FieldIntegerData(sandbox, compared);
    }
}
