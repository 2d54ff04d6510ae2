/*
 * Finds the zero-based position of a value in a list, or -1 when the value is absent. validate
 * requires the first operand to produce list data whose element template accepts the second
 * operand, and it declares an integer result. computeValue evaluates the sought value once, then
 * walks one of two sequences. For a looping reference field it walks the providers and evaluates
 * the reference field for each; otherwise it walks the elements of the evaluated list. It stops at
 * the first equal entry.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * returns the index of an element inside a list
 */
public class IndexInListOperator extends FieldDataOperator {

	public IndexInListOperator(
			final int propertyOrCustomFieldCode) {
		super(propertyOrCustomFieldCode);
		initResource(FieldDataOperator.messages, "IndexOf");
	}

	@Override
	public String getTitle() {
		return "IndexOf";
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	@Override
	public int getOperatorCode() {
		return 2;
	}

	@Override
	public FieldData operate(final FieldSandbox sandbox, final FieldData agg, final FieldData arg, final LoopControl control) throws FieldOperateException {
		// Element-wise aggregation is not supported; the result comes only from computeValue.
		throw new FieldOperateException();
	}

	/**
	 * validate parameters
	 */
	@Override
	public FieldData validate(final FieldSandbox sandbox, final ArrayList operands,
			final FieldDataOperator op) throws Exception {
		FieldData fd;
		Field f = (Field)operands.get(0);
		// get data type of first operand
		if (f instanceof OperatorField && ((OperatorField)f).getReferenceField() != null) {
			fd = f.cloneData(sandbox,(FieldDataOperator)null);
		} else {
			fd =  f.cloneData(sandbox,(FieldDataOperator)null);
			if (op != null)
				fd = op.operate(sandbox,null,fd,null);
		}
		if (fd instanceof FieldListData)
		{
			FieldData listType = ((FieldListData)fd).elementTemplate;
			fd = ((Field)operands.get(1)).cloneData(sandbox,op);
			// A null second operand is rejected with the same message as a type mismatch.
			if (fd != null && listType.acceptsOperand(fd))
				return new FieldIntegerData();
			else
				throw new Exception(MessageFormat.format(
						messages.getString("SecondParameterSameData"),
						getDisplayName()));
		}
		else
			throw new Exception(MessageFormat.format(
					messages.getString("FirstParamList"),
					getDisplayName()));
	}

	@Override
	public FieldData computeValue(final FieldSandbox sandbox, final ArrayList operands,
			final FieldDataProvider provider, final Slot slot,
			final ExtIterator iter, final FieldDataOperator parentOp,
			final boolean useLocalTime) throws FieldGetDataException
	{
		FieldData fd = evaluateField(sandbox, (Field)operands.get(1),
							provider, slot, iter, null, useLocalTime);

		ExtIterator it = null;
		int index = 0;
	    Field me =  (Field)operands.get(0);
	    if (me instanceof OperatorField.WithReferenceInterface &&
	    		((OperatorField.WithReferenceInterface)me).getReferenceField() != null
	    			&& ((OperatorField.WithReferenceInterface)me).isLoop())
	    {
	    	// Only an ExtIterator result is scanned; any other return value leaves the search
	    	// empty, so the result ends at -1.
	    	Object o = ((OperatorField)me).iterate(sandbox,provider,iter,slot);
	    	FieldDataProvider subProvider;
	    	Field refField = ((OperatorField)me).getReferenceField();
	    	if (o instanceof ExtIterator) {
	    		ExtIterator extIter = (ExtIterator) o;
	    		extIter.reset();
	    		while (extIter.hasNext()) {
	    			subProvider = (FieldDataProvider) extIter.next();
	    			FieldData candidate = evaluateField(sandbox, refField,subProvider,slot,null,null,useLocalTime);
	    			// Each provider counts as one position. For values 5, 7, 7 and a target of 7
	    			// the result is 1, the first match.
	    			if (candidate.isEqualTo(sandbox,fd)) {
		    			return new FieldIntegerData(sandbox,index);
	    			}
	    			index++;
	    		}
	    	}
	    } else {
		    FieldData l = evaluateField(sandbox, (Field)operands.get(0), provider, slot, iter, null, useLocalTime);
			if (l instanceof FieldListData) {
	    		it = ((FieldListData)l).getIterator();
			it.reset();
			while(it.hasNext()) {
	    		if(((FieldData)it.next()).isEqualTo(sandbox,fd))
	    			return new FieldIntegerData(sandbox,index);
	    		index++;
	    		}
			}
		}
		return new FieldIntegerData(sandbox, -1);
	}

}
