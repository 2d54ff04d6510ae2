package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

/**
 * Sums field data through the inherited getData while counting each combine, then turns the sum
 * into an average by that count.
 */
public class DistrAvgHelper extends DistrXXXOperator
{

	/**
	 * Counts combine calls and is never reset, so each instance must be used for a single getData
	 * call.
	 */
	public int count = 0;

	public DistrAvgHelper() {
		super(-1);
		initResource(FieldDataOperator.resources, "DistrAvg");
	}

	@Override
	public String getTitle() {
		return "DistrAvg";
	}

	@Override
	public FieldData operate(FieldSandbox sandbox, Field field) throws Exception {
		// Only combine-based aggregation is supported; per-field operate always fails.
		throw new FieldOperateException();
	}

	@Override
	public FieldData combine(FieldSandbox sandbox, FieldData field1, FieldData field2) throws FieldOperateException {
		count++;
		if (field1 == null)
			return field2; // so we don't get an exception
		else
			return field1.increment(sandbox, field2);
	}

	@Override
	public FieldData getData(FieldSandbox sandbox, ArrayList fields, FieldDataProvider
		fdp1, Slot slot, ExtIterator fdp2, FieldDataOperator fieldDataOperator, boolean asa) throws FieldGetDataException
	{
		// call superclass, so it will calculate, once we have
		// counted
		FieldData result = super.getData(sandbox, fields, fdp1, slot, fdp2, fieldDataOperator, asa);
		// now that we have counted up fields used,  we can convert it to an average
		if (count > 0)
			return result.power(sandbox, new FieldIntegerData(sandbox, count));
		else
			return result;
	}


}
