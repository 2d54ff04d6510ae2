/*
 * Evaluates an in-test by swapping its two operands and handing them to the inherited
 * ContainsOperator logic, for both validation and computation, so the parent sees the second
 * operand first.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public class InOperator extends ContainsOperator {

	public InOperator(
			final int propertyOrCustomFieldCode) {
		super(propertyOrCustomFieldCode);
		initResource(FieldDataOperator.messages, "in");
	}


	/**
	 * Builds a fresh two-element list and leaves the caller's list untouched. For operands [a, b]
	 * it returns [b, a], and any operand past the second is dropped.
	 */
	private ArrayList reversedArgs(final ArrayList operands) {
		ArrayList newOperands = new ArrayList(2);
		newOperands.add(operands.get(1));
		newOperands.add(operands.get(0));
		return newOperands;
	}


	@Override
	public FieldData validate(final FieldSandbox sandbox, final ArrayList operands,
			final FieldDataOperator parentOp) throws Exception {
		return super.validate(sandbox, reversedArgs(operands), parentOp);
	}

	@Override
	public FieldData computeValue(final FieldSandbox sandbox,	final ArrayList operands,
		final FieldDataProvider provider, final Slot slot, final ExtIterator iterator,
		final FieldDataOperator ignored, final boolean internalOperation) throws FieldGetDataException {
		  return super.computeValue(sandbox,reversedArgs(operands),
			  provider,slot,iterator,ignored,internalOperation);
	}

	@Override
	public String getTitle() {
		return "in";
	}
}
