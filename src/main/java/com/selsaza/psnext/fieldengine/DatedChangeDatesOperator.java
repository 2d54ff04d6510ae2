package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;

/**
 * DatedChangeDatesOperator builds a FieldListData of dates holding the
 * start of each slot it is given.
 *
 */
public class DatedChangeDatesOperator extends DatedXXXOperator {

        /**
         * Creates a new operator.
         */
        public DatedChangeDatesOperator(int firstParamType) {

        super(firstParamType);

        initResource(messages, "DatedChangeDates");
    }

    @Override
    public String getTitle() {
        return "DatedChangeDates";
    }

    /***
     * Validates the key field and returns a list holding the initial date.
     */
    @Override
    public FieldData computeField(FieldSandbox context, Field keyField) throws Exception {
        keyField.validateData(context, (FieldDataOperator) null);

        // The list starts with a date at 8 h, 8*60*60*1000 = 28800000 ms.
        return new FieldListData(context, new FieldDateData(context, 8L * 60 * 60 * 1000));

    }

    @Override
    public FieldData combine(FieldSandbox context, FieldData currentResult, FieldData dataToIncrement, Slot totalWeight) throws FieldOperateException
    {

        FieldListData result = null;

        // start a new list with the initial date unless one is already given
        if (currentResult instanceof FieldListData)    {
            result = (FieldListData)currentResult;
        } else {
            // A current result that is not a list, including null, starts a new list with the same
            // initial date.
            result = new FieldListData(context, new FieldDateData(context, 8L * 60 * 60 * 1000));
        }
        // append the result to the list
        result.addElement(new FieldDateData(context, totalWeight.getStart()));

        return result;
    }

}
