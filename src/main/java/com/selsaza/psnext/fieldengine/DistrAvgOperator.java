/*
 * Evaluates averaged distribution data by handing each getData call to a fresh DistrAvgHelper. The
 * helper counts its combine calls and applies power with that count. Here, operate handles a
 * single field.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public class DistrAvgOperator extends DistrXXXOperator
{

	public DistrAvgOperator(int fieldId)
	{
		super(fieldId);
		initResource(FieldDataOperator.resources, "DistrAvg");
	}

	@Override
	public String getTitle() {
		return "DistrAvg";
	}

	@Override
	public FieldData operate(FieldSandbox sandbox, Field field) throws Exception {
		FieldData n1 = field.cloneData(sandbox, getParentOperator());
		FieldData fdd = n1.increment(sandbox, n1);
		// turn fdd into always an average, even if there's only one
		if (fdd != null)
			return fdd.power(sandbox, new FieldIntegerData(sandbox, 1));
		else
			return null;
	}

	@Override
	public FieldData combine(FieldSandbox sandbox, FieldData field1, FieldData field2) throws FieldOperateException {
		// Combining happens only inside the helper, so this operator rejects it.
		throw new FieldOperateException();
	}

	@Override
	public FieldData getData(FieldSandbox sandbox, ArrayList fields, FieldDataProvider
		fdp1, Slot slot, ExtIterator fdp2, FieldDataOperator fieldDataOperator, boolean asa) throws FieldGetDataException
	{
		// A new helper is needed per call because its count accumulates over combine calls.
		// Reusing one would carry counts from earlier evaluations.
		return new DistrAvgHelper().getData(sandbox, fields, fdp1, slot, fdp2, fieldDataOperator, asa);
	}


}
