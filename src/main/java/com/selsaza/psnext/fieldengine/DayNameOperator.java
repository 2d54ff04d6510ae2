/*
 * Turns a date expression into the name of its weekday in the default locale, as a string value.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

/**
 * This is the implementation of the operator DayName
 * 
 */
public class DayNameOperator extends DateDataOperator {

    /**
     * Filled once per operator from the default locale. The array is indexed by Calendar day
     * constants 1 to 7, and element 0 is unused.
     */
    public String[] weekdays = new DateFormatSymbols().getWeekdays();

    /**
     * Constructs a new DayNameOperator object.
     * 
     * @param type
     */
    public DayNameOperator(int type) {
        super(type, "DayName", "DayName"); // $NON-NLS-1$ $NON-NLS-2$
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public FieldData validate(FieldSandbox sandbox, ArrayList params, FieldDataOperator currentOp) throws Exception {
        super.validate(sandbox, params, currentOp);
        // After the parent's checks, an empty string value states that the result type is a
        // string.
        return new FieldStringData(sandbox, "");
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public FieldData computeData(FieldSandbox sandbox, ArrayList params, FieldDataProvider root, Slot range, ExtIterator iter, FieldDataOperator currentOp,
            boolean writeValue) throws FieldGetDataException {
        // The date is read as a long and converted in the sandbox's time zone, so the weekday
        // depends on that zone.
        PlainDate value = new PlainDate(sandbox.getTimeZone(), ((FieldDateData) evaluateField(sandbox, (Field) params.get(0), root, range, iter, null,
                writeValue)).getLongValue());
        // The +1 shifts getDayOfWeek onto the 1-based weekday array. A day index of 0 selects
        // element 1.
        return new FieldStringData(sandbox, weekdays[value.getDayOfWeek() + 1]);
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean isConstant() {
        return true;
    }
}
