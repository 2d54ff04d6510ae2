package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * StrFindOperator finds the first occurrence of one string in another.
 */

public class StrFindOperator extends FieldDataOperator {
    /**
     * Constructor of StrFind.
     * @param rowOrder value passed to the superclass
     */

    public StrFindOperator(int rowOrder) {
        super(rowOrder);
        initResource(FieldDataOperator.messages, "TextFind");
    }

    /**
     * Gets the name of the operator.
     * @return the name of the operator
     */

    @Override
    public String getTitle() {
        return "TextFind";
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

            // The start position may have type code 0 or 1; any other type is rejected.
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
     * Returns the index of the first occurrence of one string in another.
     * @param sandbox The interface to the database and associated data.
     * @param params The parameter list for this operator.
     * @param fp The data provider to which this data applies.
     * @param slot A time slot in which the data is defined.
     * @param eit The resource slots to which this data applies.
     * @param customizedOperator The optional (may be null) field data operator that customizes
     * behavior.
     * @param calculatedCPField indicates if the critical path should be calculated
     * for this field.
     * @return the index of the first occurrence of one string in another
     * @throws FieldGetDataException if thrown by nested functions
     */

    @Override
    public FieldData fetchData(FieldSandbox sandbox, ArrayList params, FieldDataProvider fp, Slot slot, ExtIterator eit, FieldDataOperator customizedOperator, boolean calculatedCPField) throws FieldGetDataException {
        FieldStringData param1 = (FieldStringData) evaluateField(sandbox, (Field) params.get(0), fp, slot, eit, null, calculatedCPField);
        FieldStringData param2 = (FieldStringData) evaluateField(sandbox, (Field) params.get(1), fp, slot, eit, null, calculatedCPField);
        int startingPos = 0;
        // Case is ignored unless a fourth parameter is true.
        boolean caseSensitive = false;
        int found;

        if (params.size() > 2) {
            // A fractional start is truncated toward zero before searching.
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

        // String.indexOf treats a negative start as zero and a start past the end as no match,
        // giving -1. An empty search string returns the start clamped to the length, so "abc" from
        // 1 gives 1.
        found = param1Str.indexOf(param2Str, startingPos);

        return new FieldIntegerData(sandbox, found);
    }
}
