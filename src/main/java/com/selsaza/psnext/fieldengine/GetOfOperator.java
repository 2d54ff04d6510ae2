/*
 * Extracts one numeric part of a date argument as an integer value, minus an optional offset.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public class GetOfOperator extends DateDataOperator {
	public GetOfOperator(int eigenvalue, String opname, String dispname, int which) {
		this(eigenvalue, opname, dispname, which, 0);
	}

	public GetOfOperator(int eigenvalue, String opname, String dispname, int which, int offsetWhat) {
		super(eigenvalue, opname, dispname);
		datePart = which;
		operatorName = opname;
		displayName2 = dispname;
		offset = offsetWhat;
		initResource(messages, opname);
	}

	@Override
	public FieldData validate(FieldSandbox as, ArrayList entry,
			FieldDataOperator bundle) throws Exception {
		// Argument checks are left to the parent class, and the result is always an integer
		// template.
		super.validate(as, entry, bundle);
		return new FieldIntegerData();
	}

	@Override
	public FieldData evaluate(FieldSandbox as,
			ArrayList entry, FieldDataProvider provider, Slot slot,
			ExtIterator exIt, FieldDataOperator operator, boolean isEigenvalue)
			throws FieldGetDataException {
		FieldDateData data = (FieldDateData)evaluateField(as, (Field)entry.get(0),
                provider, slot, exIt, null, isEigenvalue);
		// The date's long value is read in the sandbox's time zone. PlainDate.get(datePart) picks
		// the part and offset is subtracted, so a part of 5 with offset 1 yields 4.
		PlainDate pd = new PlainDate(as.getTimeZone(), data.getLongValue());
		return new FieldIntegerData(as, pd.get(datePart) - offset);
	}

	/**
	 * Set only by the constructors. The four-argument constructor sets offset to 0.
	 */
	public int datePart;
	public int offset;
}
