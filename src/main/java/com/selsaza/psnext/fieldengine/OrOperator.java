package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * OR operator combining the values of two fields.
 */
public class OrOperator extends FieldDataOperator
{
	public OrOperator(int id)
	{
		super(id);
		initResource(messages, "or");
	}

	@Override
	public int getOperatorCode()
	{
		// Two operands are required.
		return 2;
	}

	@Override
	public FieldData validate(FieldSandbox sb, ArrayList<Field> fields, FieldDataOperator chainOperator)
	throws Exception
	{
		FieldData i1 = fields.get(0).cloneData(sb, chainOperator);
		// Both operands are validated with the same chain operator, so each side gets the same
		// chaining.
		FieldData i2 = fields.get(1).cloneData(sb, chainOperator);
        return i1.or(sb, i2);
	}

	/**
	 * Evaluates both fields and combines them with OR.
	 *
	 * @param mySandbox the fieldSandbox to be passed down to evaluateField
	 * @param fields an ArrayList of field objects
	 * @param provider FieldDataProvider object
	 * @param slot a Slot object specifying a timeperiod
	 * @param iter an ExtIterator object
	 * @param isRollup true if the fields are to be rolled up
	 *
	 * @return the combined value
	 */
	@Override
	public FieldData evaluate(FieldSandbox mySandbox, ArrayList<Field> fields, FieldDataProvider provider,
			Slot slot, ExtIterator iter, FieldDataOperator chainOperator, boolean isRollup)
	throws FieldGetDataException
	{
		 // Both operands are always evaluated here, with no chain operator; isLazy does not skip
		 // the second operand in this method.
		 FieldData i1 = evaluateField(mySandbox, fields.get(0), provider, slot, iter, null, isRollup);
		 FieldData i2 = evaluateField(mySandbox, fields.get(1), provider, slot, iter, null, isRollup);

         // The result type and the rule for combining values come from the first operand's or.
         return i1.or(mySandbox, i2);
	}

	@Override
	public String getTitle()
	{
		return "or"; //$NON-NLS-1$
	}

	@Override
	public String getShortName()
	{
		return "OR"; //$NON-NLS-1$
	}

	@Override
	public boolean isLazy()
	{
		return true;
	}

	@Override
	public int getArity()
	{
		return 1;
	}
}
