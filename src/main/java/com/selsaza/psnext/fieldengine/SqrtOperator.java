package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * SqrtOperator returns the square root of its first operand.
 */

public class SqrtOperator extends RandOperator {
    /**
     * Constructor of SqrtOperator.
     * @param rowOrder value passed to the superclass
     */

    public SqrtOperator(int rowOrder) {
        super(rowOrder, "SquareRoot", "SquareRoot");
    }

    /**
     * Computes the square root of its argument.
     * @param sandbox The interface to the database and associated data.
     * @param params The parameter list for this operator.
     * @param fp The data provider to which this data applies.
     * @param slot A time slot in which the data is defined.
     * @param eit The resource slots to which this data applies.
     * @param operator The optional (may be null) field data operator that customizes
     * behavior.
     * @param calculatedCPField indicates if the critical path should be calculated
     * for this field.
     * @return a FieldDoubleData representing the square root
     * @throws FieldGetDataException if thrown by nested functions
     */

    @Override
    public FieldData fetchData(FieldSandbox sandbox, ArrayList params, FieldDataProvider fp, Slot slot, ExtIterator eit, FieldDataOperator operator, boolean calculatedCPField) throws FieldGetDataException {
        FieldData data = evaluateField(sandbox, (Field) params.get(0), fp, slot, eit, null, calculatedCPField);

        // A negative input gives NaN from Math.sqrt rather than an error; for example 16 gives
        // 4.0.
        return new FieldDoubleData(sandbox,
                                   Math.sqrt(data.getDoubleValue()));
    }
}
