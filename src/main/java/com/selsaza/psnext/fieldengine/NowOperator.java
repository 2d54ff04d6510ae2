/*
 * Supplies the current time as a date value. Validation reports a date result without reading any
 * sub-field. Evaluation casts the field sandbox to the framework Sandbox and wraps its current
 * time.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public class NowOperator extends FieldDataOperator
{
	public NowOperator(int id)
	{
		super(id);
		initResource(messages, "Now");
	}

	@Override
	public int getOperatorCode()
	{
		return 0;
	}

	@Override
	public FieldData validate(FieldSandbox sb, ArrayList<Field> fields, FieldDataOperator chainOperator)
	throws Exception
	{
		return new FieldDateData();
	}

	@Override
	public FieldData evaluate(FieldSandbox mySandbox, ArrayList<Field> fields, FieldDataProvider provider,
			Slot slot, ExtIterator iter, FieldDataOperator chainOperator, boolean isRollup)
	throws FieldGetDataException
	{
		Sandbox sb = (Sandbox) mySandbox;
		// The cast requires the runtime sandbox to be a Sandbox; any other FieldSandbox fails here
		// with a ClassCastException.
		return new FieldDateData(sb, sb.getCurrentTime(), true);
	}

	@Override
	public String getDisplayName()
	{
		return messages.getString("Now");
	}

	@Override
	public String getTitle()
	{
		return "Now"; //$NON-NLS-1$
	}

	@Override
	public boolean isConstant()
	{
		return true;
	}

	@Override
	public boolean anyMatch(FieldSandbox sandbox, ArrayList<Field> fields, FieldDataProvider provider, Slot slot)
	{
		// Reports a match for every provider and slot, since no sub-field is read.
		return true;
	}
}
