/*
 * Folds field data through assign. operate assigns a field's cloned data to itself. combine
 * assigns the second value to the first, and a null first value returns the second unchanged, so
 * folding can start from null.
 */
package com.selsaza.psnext.fieldengine;

public class DistrMinOperator extends DistrXXXOperator
{

	public DistrMinOperator(int operatorCode)
	{
		super(operatorCode);
		initResource(FieldDataOperator.resources, "DistrMin");
	}

	@Override
	public String getTitle() {
		return "DistrMin";
	}

	@Override
	public FieldData operate(FieldSandbox sandbox, Field field) throws Exception {
		FieldData n1;
		// cloneData gets a null operator here, unlike DistrAvgOperator, which passes its parent
		// operator.
		n1 = field.cloneData(sandbox, (FieldDataOperator)null);
		return n1.assign(sandbox, n1);
	}

	@Override
	public FieldData combine(FieldSandbox sandbox, FieldData field1, FieldData field2) throws FieldOperateException {
		if (field1 == null)
			return field2; // so we don't get an exception
		else
			return field1.assign(sandbox, field2);
	}


}
