package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * SizeOfListOperator counts the number of elements in its first operand.
 */

public class SizeOfListOperator extends FieldDataOperator {
    /**
     * Constructor of SizeOfListOperator.
     * @param rowOrder value passed to the superclass
     */

    public SizeOfListOperator(int rowOrder) {
        super(rowOrder);
        initResource(FieldDataOperator.messages, "SizeOfList");
    }

    /**
     * Gets the name of the operator.
     * @return the name of the operator
     */

    @Override
    public String getTitle() {
        return "Count";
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
     * Returns the number of parameters of this operator.
     * @return always returns 1
     */

    @Override
    public int getOperatorCode() {
        return 1;
    }

    /*
     * Accumulates the count: increments the running integer total, or starts
     * a new count at one.
     */

    @Override
    public FieldData operate(FieldSandbox sandbox, FieldData accumulated, FieldData data, LoopControl control) throws FieldOperateException {
        // a running count already exists: increment it in place
        if (accumulated instanceof FieldIntegerData) {
            FieldIntegerData resultCopy = (FieldIntegerData) accumulated;

            // The running total is mutated in place rather than copied, so the caller's
            // accumulated object itself carries the count across calls.
            resultCopy.setIntValue(resultCopy.getIntValue() + 1);
            return resultCopy;
        }

        // first element: start the count at one
        return new FieldIntegerData(sandbox, 1);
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
        Field param1 = (Field) params.get(0);

        // an operator field with an assigned reference field is evaluated with
        // this operator and must yield an integer count
        if ((param1 instanceof OperatorField) && (((OperatorField) param1).getReferenceField() != null)) {
            // The operator field is evaluated with this operator as its customizer, so its type is
            // checked against this operator's own result.
            FieldData data = param1.cloneData(sandbox, this);

            if (!(data instanceof FieldIntegerData)) {
                throw new Exception(MessageFormat.format(messages.getString("FirstParamList"), new Object[] {getDisplayName()}));
            }
        } else {
            FieldData data = param1.cloneData(sandbox, customizedOperator);

            // References skip the list check here because fetchData resolves them itself.
            if (!isReference(param1)) {
                // not a reference: the data itself must be a list
                if (customizedOperator != null) {
                    // The customizing operator is applied first so the check sees the type it
                    // would produce, with no accumulated value or loop control.
                    data = customizedOperator.operate(sandbox, null, data, null);
                }

                if (!(data instanceof FieldListData) && !(data instanceof FieldReferenceData)) {
                    throw new Exception(MessageFormat.format(messages.getString("FirstParamList"), new Object[] {getDisplayName()}));
                }
            }
        }

        // the result is always an integer
        return new FieldIntegerData();
    }

    /**
     * Counts the number of elements in a list.
     * @param sandbox The interface to the database and associated data.
     * @param params The parameter list for this operator.
     * @param fp The data provider to which this data applies.
     * @param time A time slot in which the data is defined.
     * @param eit The resource slots to which this data applies.
     * @param customizedOperator The optional (may be null) field data operator that customizes
     * behavior.
     * @param calculatedCPField indicates if the critical path should be calculated
     * for this field.
     * @return the number of elements in the list in an integer FieldData object.
     * @throws FieldGetDataException if the counting field is invalid
     */

    @Override
    public FieldData fetchData(FieldSandbox sandbox, ArrayList params, FieldDataProvider fp, Slot time, ExtIterator eit, FieldDataOperator customizedOperator, boolean calculatedCPField) throws FieldGetDataException {
        Field param = (Field) params.get(0);
        int count = 0;

        // A reference is resolved directly instead of evaluated, so its size comes from the
        // resolved object rather than from a list value.
        if (isReference(param)) {
            // it is a reference, just resolve to get a reference
            Object referencedObj = ((ReferenceInterface) param).resolve2(sandbox, fp, time);

            // A single resolved data provider counts as one element.
            if (referencedObj instanceof FieldDataProvider) {
                count = 1;
            } else if (referencedObj instanceof ExtIterator) {
                ExtIterator rs = (ExtIterator) referencedObj;
                // The iterator is reset before counting so earlier consumption does not shorten
                // the count; it is left exhausted afterwards.
                rs.reset();

                while (rs.hasNext()) {
                    rs.next();
                    count++;
                }
            }
        } else {
            // not a reference
            FieldData thisParamData = evaluateField(sandbox, param, fp, time, eit,
                    null, calculatedCPField);

            // Data that is neither a list nor a reference yields a count of zero rather than an
            // error.
            if (thisParamData instanceof FieldListData) {
                count = ((FieldListData) thisParamData).getItemCount();
            } else if (thisParamData instanceof FieldReferenceData) {
                // A reference value whose iterator is null counts as zero elements.
                ExtIterator rs = ((FieldReferenceData) thisParamData).iterate();

                if (rs != null) {
                    rs.reset();

                    while (rs.hasNext()) {
                        rs.next();
                        count++;
                    }
                }
            }
        }

        return new FieldIntegerData(sandbox, count);
    }
}
