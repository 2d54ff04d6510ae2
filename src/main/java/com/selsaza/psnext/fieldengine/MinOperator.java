package com.selsaza.psnext.fieldengine;

/**
 * Aggregate operator titled Min whose pairwise step combines operands with assign.
 */
public class MinOperator extends AggregateOperator {

	public MinOperator(int code) {
		super(code);
		initResource(messages, "min");
	}

	@Override
	public int getOperatorCode() {
		return 1;
	}

	@Override
	public FieldData operate(FieldSandbox sandbox, FieldData op1, FieldData op2, LoopControl loopControl)
			throws FieldOperateException {

		// A null on either side returns the other operand unchanged, so the first value seeds the
		// fold.
		if (op1 == null)
			return op2;
		if (op2 == null)
			return op1;

		return op1.assign(sandbox, op2);
	}

	@Override
	public String getTitle() {
		return "Min";
	}

	@Override
	public boolean isConstant() {
		return true;
	}

}
