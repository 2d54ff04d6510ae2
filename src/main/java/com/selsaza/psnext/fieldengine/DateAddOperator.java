/*
 * Implements a three-parameter operator. Validation and evaluation both call combine on the first
 * parameter's data and pass it the data of the second and third parameters. The result therefore
 * comes from the first parameter's FieldData combine method.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Instances of the class implement the CalAdd function.
 *
 */

public class DateAddOperator extends FieldDataOperator {

    public DateAddOperator(int firstParamType) {
        super(firstParamType);
        initResource(messages, "CalAdd");
    }

    @Override
    public int getOperatorCode() {
        return 3;
    }

        /** Combines the data of the first parameter with the data of the two others. */

    @Override
    public FieldData validate(FieldSandbox context, ArrayList params, FieldDataOperator currentOperator) throws Exception
    {
        // At least three parameters are needed, since get on a shorter list throws. Any parameter
        // after the third is ignored.
        FieldData result = ((Field)params.get(0)).validateData(context, currentOperator).combine(context,((Field)params.get(1)).validateData(context, currentOperator),((Field)params.get(2)).validateData(context, currentOperator));
        return result;
    }

    @Override
    public FieldData evaluate(FieldSandbox context, ArrayList params, FieldDataProvider cache, Slot slotInTime, com.selsaza.psnext.util.ExtIterator resultIterator, FieldDataOperator currentOperator, boolean forEdit) throws FieldGetDataException{
        // Java evaluates the first parameter before the two arguments, so the order is first,
        // second, third. All three use the same slot and result iterator, with a null current
        // operator.
        return (evaluateField(context, (Field)params.get(0), cache, slotInTime, resultIterator, null, forEdit)).combine(context, evaluateField(context, (Field)params.get(1), cache, slotInTime, resultIterator, null, forEdit), evaluateField(context, (Field)params.get(2), cache, slotInTime, resultIterator, null, forEdit));
}
    @Override
    public String getTitle() {
        return "CalAdd";
    }

    @Override
    public boolean isConstant() {
        return true;
    }

}
