package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * StrFindAnyOfOperator finds the first occurrence of one of a number of characters in a string.
 */

public class StrFindAnyOfOperator extends FieldDataOperator {
    /**
     * Constructor of StrFindAnyOf.
     * @param rowOrder value passed to the superclass
     */

    public StrFindAnyOfOperator(int rowOrder) {
        super(rowOrder);
        initResource(FieldDataOperator.messages, "TextFindAnyOf");
    }

    /**
     * Gets the name of the operator.
     * @return the name of the operator
     */

    @Override
    public String getTitle() {
        return "TextFindAnyOf";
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
     * @return true for two to four parameters, false if not
     */

    @Override
    public boolean matchesCode(int dataTypeCode) {
        return ((dataTypeCode > 1) && (dataTypeCode < 5));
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

        if ((params.size() > 2)) {
            FieldData data = ((Field) params.get(2)).cloneData(sandbox, customizedOperator);

            // The start position may have type code 0 or 1; fetchData truncates it through
            // getDoubleValue.
            if ((data.getTypeCode() != 1) && (data.getTypeCode() != 0)) {
                throw new Exception(MessageFormat.format(messages.getString("ThirdParamFuncXNumStart"), new Object[] {getDisplayName()}));
            }

            if ((params.size() > 3) && (((Field) params.get(3)).cloneData(sandbox, customizedOperator).getTypeCode() != 3)) {
                throw new Exception(MessageFormat.format(messages.getString("FourthParamFuncXYesNo"), new Object[] {getDisplayName()}));
            }
        }

        // for now, we return an integer
        return new FieldIntegerData();
    }

    /**
     * Returns the index of the first occurrence of one of a number of characters.
     * @param sandbox The interface to the database and associated data.
     * @param params The parameter list for this operator.
     * @param fp The data provider to which this data applies.
     * @param slot A time slot in which the data is defined.
     * @param eit The resource slots to which this data applies.
     * @param customizedOperator The optional (may be null) field data operator that customizes
     * behavior.
     * @param calculatedCPField indicates if the critical path should be calculated
     * for this field.
     * @return the index where the first occurrence of a searched character is found,
     * -1 if not found
     * @throws FieldGetDataException if thrown by nested functions
     */

    @Override
    public FieldData fetchData(FieldSandbox sandbox, ArrayList params, FieldDataProvider fp, Slot slot, ExtIterator eit, FieldDataOperator customizedOperator, boolean calculatedCPField) throws FieldGetDataException {
        FieldStringData param1 = (FieldStringData) evaluateField(sandbox, (Field) params.get(0), fp, slot, eit, null, calculatedCPField);
        FieldStringData param2 = (FieldStringData) evaluateField(sandbox, (Field) params.get(1), fp, slot, eit, null, calculatedCPField);
        int startingPos = 0;
        // With no fourth parameter the search ignores case.
        boolean caseSensitive = false;
        int found = -1;

        if (params.size() > 2) {
            // A fractional start is truncated toward zero, so 2.9 becomes 2.
            startingPos = (int) evaluateField(sandbox, (Field) params.get(2), fp, slot, eit, null, calculatedCPField).getDoubleValue();

            if (params.size() > 3) {
                caseSensitive = ((FieldBooleanData) evaluateField(sandbox, (Field) params.get(3), fp, slot, eit, null, calculatedCPField)).getValue();
            }
        }

        String param1Str = param1.toString();
        String param2Str = param2.toString();

        if (!caseSensitive) {
            param1Str = param1Str.toLowerCase();
            param2Str = param2Str.toLowerCase();
        }

        // a negative start position searches from the beginning
        for (int i = Math.max(0, startingPos); (i < param1Str.length()) && (found == -1); i++) {
            char currentChar = param1Str.charAt(i);

            // An empty set of characters never matches, so the result is -1.
            for (int j = 0; j < param2Str.length(); j++) {
                if (currentChar == param2Str.charAt(j)) {
                    found = i;

                    break;
                }
            }
        }

        return new FieldIntegerData(sandbox, found);
    }
}
