package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public class MondayAfterOperator extends DateDataOperator {

	/**
	 * This gives the MondayAfter operator
	 *
	 * @param operatorNb
	 *            the operator code
	 */
	public MondayAfterOperator(int operatorNb) {
		super(operatorNb, "MondayAfter", "MondayAfter");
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
	 * @return the date itself if it is a Monday, else the following Monday
	 */
	@Override
	public FieldData fetchData(FieldSandbox sandbox, ArrayList parms, FieldDataProvider provider, Slot slot,
			ExtIterator iter, FieldDataOperator operator, boolean accessCheck) throws FieldGetDataException {

		FieldDateData date = (FieldDateData) evaluateField(sandbox, (Field) parms.get(0), provider, slot, iter, null,
				accessCheck);

		PlainDate pd = new PlainDate(sandbox.getTimeZone(), date.getLongValue());
		// weekcode: 0: Sunday, 1: Monday, ...
		int weekCode = pd.getDayOfWeek();
		if (weekCode == 1) { // Monday
			// A date already on a Monday is returned unchanged, not moved a week ahead.
			return date;
		}
		int diff;
		if (weekCode == 0) {
			// Sunday is code 0, so Monday is one day later; 8 - 0 would skip a week.
			diff = 1;
		} else {
			// Days to the next Monday; Saturday is 6, so 8 - 6 = 2 days ahead.
			diff = 8 - weekCode;
		}

		pd.addDays(diff);
		return new FieldDateData(sandbox, pd.getMillis());
	}

}
