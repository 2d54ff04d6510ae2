/*
 * Adds an integer count of one fixed unit to a date. validate checks the type codes of the two
 * operands and returns the first operand's data as the result type. computeValue converts the date
 * to a PlainDate in the sandbox time zone, adds the count and wraps the resulting millis in a new
 * FieldDateData.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Adds a number to a date.
 *
 */
public class IncrementDateOperator extends DateDataOperator {

	/**
	 * Unit handed unchanged to PlainDate.add in computeValue; subclasses reuse it with their own
	 * scaling of the count.
	 */
	public int unit;

	public IncrementDateOperator(
			final int propertyOrCustomFieldCode, final String title, String displayName,
			final int unit) {
		super(propertyOrCustomFieldCode, title, displayName);
		this.unit = unit;
		initResource(FieldDataOperator.messages, title);
	}

	@Override
	public int getOperatorCode() {
		return 2;
	}

	@Override
	public FieldData validate(final FieldSandbox sandbox, final ArrayList f,
			final FieldDataOperator op) throws Exception {
		// 1st param must be date
		FieldData i = ((Field) f.get(0)).cloneData(sandbox, op);
		if (i.getTypeCode() != 4) {
			throw new Exception(MessageFormat.format(
							messages.getString("FirstParamDated"),
							getDisplayName()));
		}
		// 2nd param must be integer
		if (((Field) f.get(1)).cloneData(sandbox, op).getTypeCode() != 0) {
			throw new Exception(MessageFormat.format(
							messages.getString("SecondParamInt"),
							getDisplayName()));
		}

		return i;

	}

	@Override
	public FieldData computeValue(final FieldSandbox sandbox, final ArrayList operands,
			final FieldDataProvider provider, final Slot slot,
			final ExtIterator iter, final FieldDataOperator parentOp,
			final boolean useLocalTime) throws FieldGetDataException {

		long millis;

		// 1st param
		FieldData i = evaluateField(sandbox, (Field) operands.get(0), provider,
				slot, iter, null, useLocalTime);
		FieldDateData date = ((FieldDateData) i);
		// The source date's local-calendar flag is carried into the result, so the output keeps
		// the same calendar mode.
		boolean localCal = date.usesLocalCalendar();
		millis = date.getLongValue();
		PlainDate timeStamp = new PlainDate(sandbox.getTimeZone(), millis);

		// 2nd param
		i = evaluateField(sandbox, (Field) operands.get(1), provider,
				slot, iter, null, useLocalTime);
		// The casts here rely on validate having accepted the operand types beforehand.
		int inc = ((FieldIntegerData) i).value;

		timeStamp.add(unit, inc);
		i = new FieldDateData(sandbox, timeStamp.getMillis(), localCal);
		return i;
	}
}
