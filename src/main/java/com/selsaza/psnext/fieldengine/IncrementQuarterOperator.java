/*
 * Adds quarters to a date by reusing IncrementDateOperator's validation and unit, overriding only
 * the computation so that the count is tripled.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Adds a number to a date (quarterly)
 *
 */
public class IncrementQuarterOperator extends IncrementDateOperator {

	public IncrementQuarterOperator(
			final int propertyOrCustomFieldCode) {
		// Title and display name are both AddQuarter, and the unit passed to the parent is the one
		// used by the tripled add in computeValue.
		super(propertyOrCustomFieldCode, "AddQuarter", "AddQuarter", 2);
	}
	@Override
	public FieldData computeValue(final FieldSandbox sandbox, final ArrayList operands,
			final FieldDataProvider provider, final Slot slot,
			final ExtIterator iter, final FieldDataOperator parentOp,
			final boolean useLocalTime) throws FieldGetDataException {

		long millis ;

		// 1st param
		FieldData i = evaluateField(sandbox, (Field) operands.get(0), provider,
				slot, iter, null, useLocalTime);
		FieldDateData date = ((FieldDateData) i);
		boolean localCal = date.usesLocalCalendar();
		millis = date.getLongValue();
		PlainDate timeStamp = new PlainDate(sandbox.getTimeZone(), millis);

		// 2nd param
		i = evaluateField(sandbox, (Field) operands.get(1), provider,
				slot, iter, null, useLocalTime);
		int inc = ((FieldIntegerData) i).value;

		// The count is tripled before the add, so a count of 2 adds 6 of the configured unit and a
		// count of -1 subtracts 3.
		timeStamp.add(unit, inc*3);
		i = new FieldDateData(sandbox, timeStamp.getMillis(), localCal);
		return i;
	}
}
