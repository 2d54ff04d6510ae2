/*
 * Builds flat lists of fields and operator fields that form expressions for the field engine.
 * Every operator field it creates is bound to the sandbox given at construction, while ownFieldAt
 * looks fields up in the stored provider. Helpers such as operationOf, bracket and chainWith nest
 * by returning new lists that callers pass back in.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

/**
 * A convenience class for building chains of fields and operators.
 */
public class FieldBuilder
{
    public FieldListProvider provider;
    
    public FieldSandbox sandbox;

    public FieldBuilder(FieldSandbox fieldSandbox, FieldListProvider provider)
    {
        this.sandbox = fieldSandbox;
        this.provider = provider;
    }

	/**
	 * Returns a new list with the fields between an operator 26 field and an operator 27 field;
	 * the input list is not modified.
	 */
	public LinkedNodeList bracket(LinkedNodeList fields)
	{
		LinkedNodeList result = new LinkedNodeList();
		result.add(new OperatorField(sandbox,
				FieldDataOperator.getOperator(26)));
		result.addAll(fields);
		result.add(new OperatorField(sandbox,
				FieldDataOperator.getOperator(27)));
		return result;
	}

	/**
	 * A single operator 28 instance is placed between consecutive fields, so [a, b, c] becomes [a,
	 * op28, b, op28, c], one field stays unchanged and an empty list gives an empty list.
	 */
	public LinkedNodeList interleave(LinkedNodeList fields)
	{
		OperatorField comma = new OperatorField(sandbox,
				FieldDataOperator.getOperator(28));
		LinkedNodeList all = new LinkedNodeList();
		ExtIterator<Field> iter = fields.extendedIterator();
		iter.reset();
		while (iter.hasNext())
		{
			if (!all.isEmpty())
			{
				all.add(comma);
			}
			all.add(iter.next());
		}
		return all;
	}

	private LinkedNodeList prepend(Field field, LinkedNodeList fields)
	{
		LinkedNodeList result = new LinkedNodeList();
		result.add(field);
		result.addAll(fields);
		return result;
	}

	public LinkedNodeList listOf(Field a, Field b, Field c)
	{
		LinkedNodeList result = new LinkedNodeList();
		result.add(a);
		result.add(b);
		result.add(c);
		return result;
	}
	
	public LinkedNodeList singleton(Field a)
	{
		LinkedNodeList result = new LinkedNodeList();
		result.add(a);
		return result;
	}
	
	public Field fieldAt(FieldListProvider flp, int attr)
	{
		return FieldSandboxUtilities.getFieldById(flp, attr);
	}
	
	public Field ownFieldAt(int attr)
	{
		return FieldSandboxUtilities.getFieldById(provider, attr);
	}

	public Field constantField(FieldData data)
	{
		return new ConstantField(data);
	}

	/**
	 * Gives the infix order operandA, operator, operandB.
	 */
	public LinkedNodeList binaryOperation(FieldDataOperator ope, Field operandA, Field operandB)
	{
		return listOf(operandA, new OperatorField(sandbox, ope), operandB);
	}
	
	public LinkedNodeList operationOf(int code, Field operandA, Field operandB)
	{
		return binaryOperation(FieldDataOperator.getOperator(code), operandA, operandB);
	}

	public Field operatorField(FieldDataOperator ope)
	{
		return new OperatorField(sandbox, ope);
	}

	public Field operatorFieldFor(int code)
	{
		return operatorField(FieldDataOperator.getOperator(code));
	}
	
	/**
	 * Produces [op(opCode), op26, chain..., op27], the operator followed by the bracketed chain.
	 */
	public LinkedNodeList chainWith(int opCode, LinkedNodeList chain)
	{
		return prepend(operatorFieldFor(opCode), bracket(chain));
	}
	

}
