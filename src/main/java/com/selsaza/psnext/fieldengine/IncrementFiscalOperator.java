/*
 * Moves a date by a number of fiscal periods. validate checks the type codes of the three operands
 * (date, count, fiscal scale) and returns the first operand's data as the result type.
 * computeValue evaluates all three operands in order and lets the fiscal scale advance a PlainDate
 * built in the sandbox time zone. It then returns a new FieldDateData from the resulting millis.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Adds a number of fiscal periods to a date.
 */
public class IncrementFiscalOperator extends FieldDataOperator {
	public IncrementFiscalOperator(
			final int propertyOrCustomFieldCode) {
		super(propertyOrCustomFieldCode);
		initResource(FieldDataOperator.messages, "AddFiscal");
	}

	@Override
	public String getTitle() {
		return "AddFiscal";
	}

	@Override
	public int getOperatorCode() {
		return 3;
	}

	@Override
	public FieldData validate(final FieldSandbox sandbox, final ArrayList f, final FieldDataOperator op) throws Exception {
		FieldData i = ((Field) f.get(0)).cloneData(sandbox, op);
		if (i.getTypeCode() != 4) {
			throw new Exception(MessageFormat.format(messages.getString("FirstParamDated"), getDisplayName()));
		}
		if (((Field) f.get(1)).cloneData(sandbox, op).getTypeCode() != 0) {
			throw new Exception(MessageFormat.format(messages.getString("SecondParamInt"), getDisplayName()));
		}
		if (((Field) f.get(2)).cloneData(sandbox, op).getTypeCode() != 18) {
			throw new Exception(MessageFormat.format(messages.getString("ThirdParamFiscal"), getDisplayName()));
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
		millis = date.getLongValue();
		PlainDate timeStamp = new PlainDate(sandbox.getTimeZone(), millis);

		// 2nd param
		i = evaluateField(sandbox, (Field) operands.get(1), provider,
				slot, iter, null, useLocalTime);
		int inc = ((FieldIntegerData) i).value;

		//3rd param
		i = evaluateField(sandbox, (Field) operands.get(2), provider,
				slot, iter, null, useLocalTime);
		((FieldFiscalScaleData) i).getFiscalScale().advanceDate(timeStamp, inc);

		// Unlike IncrementDateOperator, this uses the two-argument constructor, so the source
		// date's local-calendar flag is not passed on.
		i = new FieldDateData(sandbox, timeStamp.getMillis());
		return i;
	}

	@Override
	public boolean isConstant() {
		return true;
	}
}
