package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/*
 * The StartsWithOperator determines if some string starts with the string specified in a second field.
 */

public class StartsWithOperator extends FieldDataOperator {
    /**
     * Constructor of StartsWithOperator.
     * @param rowOrder value passed to the superclass
     */

    public StartsWithOperator(int rowOrder) {
        super(rowOrder);
        initResource(FieldDataOperator.messages, "StartsWith");
    }

    /**
     * Gets the name of the operator.
     * @return the name of the operator
     */

    @Override
    public String getTitle() {
        return "StartsWith";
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
     * @return always true
     */

    @Override
    public boolean isLazy() {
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
        // Both operands must have type code 2, which the casts to FieldStringData in fetchData
        // depend on.
        if (((Field) params.get(0)).cloneData(sandbox, customizedOperator).getTypeCode() != 2) {
            throw new Exception(MessageFormat.format(messages.getString("FirstParamText"), new Object[] {getDisplayName()}));
        }

        if (((Field) params.get(1)).cloneData(sandbox, customizedOperator).getTypeCode() != 2) {
            throw new Exception(MessageFormat.format(messages.getString("SecondParamText"), new Object[] {getDisplayName()}));
        }

        return new FieldBooleanData();
    }

    /**
     * Determine if a string starts with another string, ignoring case.
     * @param sandbox The interface to the database and associated data.
     * @param params The parameter list for this operator.
     * @param fp The data provider to which this data applies.
     * @param slot A time slot in which the data is defined.
     * @param eit The resource slots to which this data applies.
     * @param customizedOperator The optional (may be null) field data operator that customizes
     * behavior.
     * @param calculatedCPField indicates if the critical path should be calculated
     * for this field.
     * @return true if the first string starts with the second.
     * @throws FieldGetDataException if thrown by nested functions
     */

    @Override
    public FieldData fetchData(FieldSandbox sandbox, ArrayList params, FieldDataProvider fp, Slot slot, ExtIterator eit, FieldDataOperator customizedOperator, boolean calculatedCPField) throws FieldGetDataException {
        FieldStringData param1 = (FieldStringData) evaluateField(sandbox, (Field) params.get(0), fp, slot, eit, null, calculatedCPField);
        FieldStringData param2 = (FieldStringData) evaluateField(sandbox, (Field) params.get(1), fp, slot, eit, null, calculatedCPField);

        // Both sides are lowercased, so the test ignores case: "Report" starts with "REP".
        String param1Str = param1.toString().toLowerCase();
        String param2Str = param2.toString().toLowerCase();

        // An empty second string always matches, because every string starts with the empty
        // string.
        return new FieldBooleanData(sandbox, param1Str.startsWith(param2Str));
    }
}
