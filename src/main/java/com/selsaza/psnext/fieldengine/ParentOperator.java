package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/** Operator used for chaining: it yields its first non-null operand and stops the loop.
 */
public class ParentOperator extends FieldDataOperator
{
	/**
	 * Instantiates a new parent operator.
	 *
	 * @param opCode the op code
	 */
	public ParentOperator(int opCode)
	{
		// Used as the chain operator: ends a loop at its first value and ends chaining in
		// getDataOver.
		super(opCode);
		initResource(FieldDataOperator.messages, "parent"); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	@Override
	public String getTitle()
	{
		return "parent";
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.FieldDataOperator#evaluate(com.selsaza.psnext.fieldengine.FieldSandbox, java.util.ArrayList, com.selsaza.psnext.fieldengine.FieldDataProvider, com.selsaza.psnext.util.Slot, com.selsaza.psnext.util.ExtIterator, com.selsaza.psnext.fieldengine.FieldDataOperator, boolean)
	 */
	@Override
	public FieldData evaluate(FieldSandbox sandbox, ArrayList<Field> fields,
			FieldDataProvider instance, Slot slot, ExtIterator iter,
			FieldDataOperator chainOperator, boolean isRollup)
			throws FieldGetDataException
	{
		// not used, only chained to
		return null;
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.fieldengine.FieldDataOperator#operate(com.selsaza.psnext.fieldengine.FieldSandbox, com.selsaza.psnext.fieldengine.FieldData, com.selsaza.psnext.fieldengine.FieldData, com.selsaza.psnext.fieldengine.LoopControl)
	 */
	@Override
	public FieldData operate(FieldSandbox sb, FieldData f1, FieldData f2,
			LoopControl cntrl)
			throws FieldOperateException
	{
		// Stopping the loop at once keeps the first value reached as the result.
		if (cntrl != null)
			cntrl.stopped = true;
		// The first operand wins; the second is used only when the first is null.
		if (f1 == null)
			return f2;
		return f1;
	}
}
