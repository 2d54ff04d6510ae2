package com.selsaza.psnext.fieldengine;

/**
 * Aggregate operator titled Max whose pairwise step combines operands with append.
 */
public  class MaxOperator extends AggregateOperator {

	public MaxOperator(int code) {
		super(code);
		initResource(messages, "max");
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

		return op1.append(sandbox, op2);
	}

	@Override
	public String getTitle() {
		return "Max";
	}

	@Override
	public boolean isConstant() {
		return true;
	}

}
