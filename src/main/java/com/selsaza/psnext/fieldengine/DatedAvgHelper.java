package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * <p/>
 * <p>Title: PS.NEXT</p>
 * <p>Description: The DatedAvgHelper Operator is used to implement the DatedAvg
 * functionality during evaluation.</p>
 */

public class DatedAvgHelper extends DatedXXXOperator {

    /**
     * Creates a new operator that matches nothing.
     */
    public DatedAvgHelper() {

        // -1 as first parameter type, so this helper matches no parameter code on its own.
        super(-1);

        initResource(messages, "DatedAvg");
    }

    @Override
    public String getTitle() {
        return "DatedAvg";
    }

    /***
     * This operator is invalid for a stand-alone operator so throw an exception.
     */
    @Override
    public FieldData computeField(FieldSandbox context, Field keyField) throws Exception {
        throw new com.selsaza.psnext.util.ExtException("Validate for DatedAvgHelp should never be called. It is only used during evaluation.");
    }

    /***
     * Adds the slot duration to the total weight and the data weighted
     * by that duration to the current sum.
     */
    @Override
    public FieldData combine(FieldSandbox context, FieldData currentSum, FieldData dataToIncrement, Slot weightThisSlot) throws FieldOperateException
    {
        // The slot duration is the weight of this slot's data.
        long time = weightThisSlot.getDuration();

        if (currentSum == null) {
            // A null sum marks the first slot, so the total weight restarts from its duration.
            total = time;
            return dataToIncrement.modulo(context, new FieldDoubleData(context, time));
        } else {
            total += time;
            // get quantity from the data to increment
            FieldData incrementDataWeightedValue = dataToIncrement.modulo(context, new FieldDoubleData(context, time));
            return currentSum.increment(context, incrementDataWeightedValue);

        }
    }

    /**
     * Running sum of slot durations, shared by combine and evaluate; one instance must not run
     * two evaluations at once.
     */
    public long total = 0L;

    /** Resets the total weight, evaluates, and combines a non null result
      * with the total weight.
     */
    @Override
    public FieldData evaluate(FieldSandbox context, ArrayList params, FieldDataProvider cache, Slot overallSlot,
            com.selsaza.psnext.util.ExtIterator resultIterator, FieldDataOperator currentOperator, boolean forEdit) throws FieldGetDataException
{
        // Cleared before each evaluation so durations from an earlier run are not counted.
        total = 0;

        FieldData result = super.evaluate(context, params, cache, overallSlot, resultIterator, currentOperator, forEdit);

        if (result != null) {
            // The weighted sum is combined with the total duration; a slot of 2 h at 10 and one of
            // 1 h at 4 give a sum of 24 over a total of 3 h.
            return result.power(context, new FieldDoubleData(context, total));
        } else {
            return null;
        }

    }

}
