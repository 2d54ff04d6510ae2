package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * The power operator.
 * <p>Two fields are expected as parameters, this operator takes the value of the first field and raises
 * it to the power of the second field</p>
 */
public class PowOperator extends RandOperator {

    /**
     * Creates the operator with the specified syntax code.
     */
    public PowOperator(int code) {
        // Reuses RandOperator's naming and number-only validation but replaces its evaluation.
        super(code, "Power", "Power");
    }

    /**
     * Returns the number of parameters the operator takes.
     */
    @Override
    public int getOperatorCode() {
        // Two parameters, the base and the exponent.
        return 2;
    }

    /**
     * Evaluates the operator for the given fields in the context
     * of the given sandbox and returns the result.
     *
     * @param fSandbox the context in which the field data is valid
     * @param fields   the fields uses in calculation
     * @param provider the end item providing the field data
     * @param slot     the time slot for which we evaluate
     * @throws FieldGetDataException field has unrecoverable errors
     */
    @Override
    public FieldData evaluate(FieldSandbox fSandbox, ArrayList fields, FieldDataProvider provider, Slot slot, ExtIterator step, FieldDataOperator cachedObjects, boolean inPEV)
    throws FieldGetDataException {
        // Both operands are evaluated as doubles; Math.pow follows IEEE rules, so pow(-8, 1/3.0)
        // gives NaN and pow(0, -1) gives Infinity.
        FieldData field1 = evaluateField(fSandbox, (Field) fields.get(0), provider, slot, step, null, inPEV);
        FieldData field2 = evaluateField(fSandbox, (Field) fields.get(1), provider, slot, step, null, inPEV);

        return new FieldDoubleData(fSandbox, Math.pow(field1.getDoubleValue(), field2.getDoubleValue()));
    }
}
