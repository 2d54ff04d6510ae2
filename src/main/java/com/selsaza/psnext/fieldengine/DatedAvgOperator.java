package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * <p/>
 * <p>Title: PS.NEXT</p>
 * <p>Description: Instances of the class are used to calculate the average
 * of a data over a given set of slots..</p>
 */

public class DatedAvgOperator extends DatedXXXOperator {

    public DatedAvgOperator(int firstParamType) {
        super(firstParamType);
        initResource(messages, "DatedAvg");
    }

    @Override
    public String getTitle() {
        return "DatedAvg";
    }

    /** Not supported by this operator; the evaluation is done by a DatedAvgHelper. */
    @Override
    public FieldData combine(FieldSandbox context, FieldData currentSum, FieldData dataToIncrement, Slot weightThisSlot) throws FieldOperateException
    {
        // Evaluation is handed to a DatedAvgHelper, so this must never be reached.
        throw new FieldOperateException();
    }

    @Override
    public FieldData computeField(FieldSandbox context, Field keyField) throws Exception
    {
        // Validation runs the data through the same operations the helper uses, with 1.0 standing
        // in for the weights, to get the result type.
        FieldData data = keyField.validateData(context, this);

        FieldData sum = data.increment(context, data);
        if (sum != null) {
            FieldDoubleData one = new FieldDoubleData(context, 1.0);
            FieldData numerator = sum.modulo(context, one);
            if (numerator != null)
            {
                return numerator.power(context, one);
            }
        }

        return null;
    }

    @Override
    public FieldData evaluate(FieldSandbox context, ArrayList params, FieldDataProvider cache, Slot overallSlot,
            com.selsaza.psnext.util.ExtIterator resultIterator, FieldDataOperator currentOperator, boolean forEdit) throws FieldGetDataException
{
        // A new helper per call, since the helper keeps the running total in a field.
        DatedAvgHelper helper = new DatedAvgHelper();
        return helper.evaluate(context, params, cache, overallSlot, resultIterator, currentOperator, forEdit);
    }
}
