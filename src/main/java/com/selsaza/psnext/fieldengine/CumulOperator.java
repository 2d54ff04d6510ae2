package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * <p>Title: PS.NEXT</p>
 * <p>Description: Instances of the class are used to cumul a
 * data from a fixed start time.</p>
 */

public class CumulOperator extends FieldDataOperator {

public CumulOperator(int firstParamType) {
    super(firstParamType);
    initResource(messages, "cumul");
}

@Override
public int getOperatorCode() {
    return 1;
}

/** Returns the data of the only parameter. */
@Override
public FieldData validate(FieldSandbox context, ArrayList params, FieldDataOperator currentOperator) throws Exception
{
    return ((Field)params.get(0)).validateData(context, currentOperator);
}

/** Evaluates the parameter on a copy of the slot whose start is set to 28800000. */
@Override
public FieldData evaluate(FieldSandbox context, ArrayList params, FieldDataProvider cache, Slot slotInTime, com.selsaza.psnext.util.ExtIterator resultIterator, FieldDataOperator currentOperator, boolean forEdit) throws FieldGetDataException
{
    // The caller's slot is cloned so moving its start does not change it for the caller; a null
    // slot is passed on unchanged.
    if (slotInTime != null) {
        slotInTime = (Slot)slotInTime.clone();
        // The start is fixed at 28800000 ms, so the parameter covers everything from that point to
        // the slot's end.
        slotInTime.setStart(28800000L);
    }
    return evaluateField(context, (Field)params.get(0), cache, slotInTime, resultIterator, null, forEdit);
}

/** Uses the same start time change as the evaluation. */
@Override
public boolean anyMatch(FieldSandbox context, ArrayList params, FieldDataProvider cache, Slot slotInTime)
{
    // Same clone and start change as evaluate, so matching and evaluation look at the same span.
    if (slotInTime != null) {
        slotInTime = (Slot)slotInTime.clone();
        slotInTime.setStart(28800000L);
    }
    return super.anyMatch(context, params, cache, slotInTime);
}

@Override
public String getTitle() {
    return "Cumul";
}

@Override
public boolean isConstant() {
    return true;
}

}
