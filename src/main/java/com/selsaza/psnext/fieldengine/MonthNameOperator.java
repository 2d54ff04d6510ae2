package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

public class MonthNameOperator extends DateDataOperator {

	/**
	 * Month names come from the default locale when the object is built, not from the sandbox.
	 */
	public String[] monthNames = new DateFormatSymbols().getMonths();

	/**
	 * This gives the MonthName operator
	 *
	 * @param operatorNb
	 *            the operator code
	 */
	public MonthNameOperator(int operatorNb) {
		super(operatorNb, "MonthName", "MonthName");
	}

	// validate
	@Override
	public FieldData validate(FieldSandbox sandbox, ArrayList parms, FieldDataOperator operator) throws Exception {
		super.validate(sandbox, parms, operator);
		// The empty string only gives the result type as string for validation.
		return new FieldStringData(sandbox, "");
	}

	// isConstant
	@Override
	public boolean isConstant() {
		return true;
	}

	/**
	 * @param sandbox
	 *            the sandbox the value is requested from
	 * @param parms
	 *            the parameters; the first one gives the date
	 * @param provider
	 *            the context provider
	 * @param slot
	 *            the slot
	 * @param iter
	 *            the context iterator
	 * @param operator
	 *            an additional follow-up operator
	 * @param accessCheck
	 *            if true, verifies permissions before returning data
	 * @return the name of the month
	 *
	 */
	@Override
	public FieldData fetchData(FieldSandbox sandbox, ArrayList parms, FieldDataProvider provider, Slot slot,
			ExtIterator iter, FieldDataOperator operator, boolean accessCheck) throws FieldGetDataException {

		FieldDateData date = (FieldDateData) evaluateField(sandbox, (Field) parms.get(0), provider, slot, iter, null,
				accessCheck);

		PlainDate pd = new PlainDate(sandbox.getTimeZone(), date.getLongValue());
		// Relies on getMonth being zero-based to match the DateFormatSymbols array, where index 0
		// is the first month.
		return new FieldStringData(sandbox, monthNames[pd.getMonth()]);

	}

}
