package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldUnitData;
import com.selsaza.psnext.fieldengine.OperatorField;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;

/**
 * A sub class of ExpressionField specifically to handle unit group
 * expressions.
 * <P>
 * Notes:
 * <UL>
 * <LI>Fixed values are given for the constructor of the super class.
 * <LI>The evaluation returns a FieldUnitData amount when the expression
 * results in a unit value, otherwise the double value of the result.
 * <LI>The parseToken method accepts the arithmetic operators, doubles and
 * unit values of the associated unit group.
 * </UL>
 */
public class UnitGroupExpressionField extends ExpressionField
{
	// Associated unit group.
	private UnitGroup unitGroup;
	
	/**
	 * A double data class that you can use to parse doubles given in an
	 * expression.
	 */
	private FieldDoubleData doubleData;
	
	/**
	 * A double data format used to parse the number portion of a double,
	 * with 2 decimals.
	 */
	private FieldFormat format;
	
	/**
	 * Field sandbox within which expressions are parsed and evaluated.
	 */
	private FieldSandbox sandbox;
	
	/**
	 * A linked list of the operators accepted in expressions given to this
	 * field.
	 */
	private LinkedNodeList operators;
	
	/**
	 * Creates a unit group expression field.
	 * 
	 * @param sb	field sandbox within which expressions are parsed and evaluated
	 */
	public UnitGroupExpressionField (FieldSandbox sb)
	{
		super (sb, -1, -1, 1, FieldDataOperator.getParentOperator ());
		
		sandbox = sb;		
		doubleData = new FieldDoubleData (sb);
		format = new FieldDoubleData.doubleFormat (2, true);
		operators = new LinkedNodeList ();
		operators.add (FieldDataOperator.getOperator (3));
		operators.add (FieldDataOperator.getOperator (4));
		operators.add (FieldDataOperator.getOperator (5));
		operators.add (FieldDataOperator.getOperator (6));
		operators.add (FieldDataOperator.getOperator (26));
		operators.add (FieldDataOperator.getOperator (27));
	}
	
	/**
	 * Evaluates the expression field into a double value.
	 * 
	 * @param unitGroup unit group to use when interpreting the expression.
	 * @param exps expression to be interpreted
	 * @return the evaluated result of the expression.
	 */
	public double evaluate (UnitGroup unitGroup, String exps) throws Exception
	{            
		// Set the attributes.
		this.unitGroup = unitGroup;

		parse (sandbox, (FieldListProvider) null, exps);
		
		// Evaluates and return the result of the expression.
		FieldData data = fetchData (sandbox, (FieldDataProvider)null, (Slot)null);
		
		double d;
		if (data instanceof FieldUnitData)
			d = ((FieldUnitData)data).getAmount ();
		else
		{
			d = data.getDoubleValue ();
			if (unitGroup instanceof TimeScaleUnitGroup)
				d  = d * 3.6E06;
		}
		
		return d;
	}

	/**
	 * A redefined method to parse the next token from the string, which may be
	 * an operator, a double or a unit value of the associated unit group.
	 * 
	 * @param sb the sandbox 
	 * @param tokens a list of tokens to which the parsed field is added
	 * @return the parsed operand
	 */
	@Override
	public Field parseToken (FieldSandbox sb, LinkedNodeList tokens)
	{
		FieldData parsed = null;    // FieldData in case of match
		FieldDataOperator op = null;// Operator in case of match
		int ret = 0;                // maximum number of characters consumed, so far

		// try the operators
		ExtIterator i = operators.extIterator ();
		for (i.reset (); i.hasNext (); i.next ())
		{
			int consume = FieldData.matchKeyword (remaining, 
					((FieldDataOperator)i.current ()) .getDisplayName ());
			if (consume > ret)
			{
				op = (FieldDataOperator) i.current ();
				ret = consume;
			}
		}
		
		// The reference which is a double with number of units
		if (lookahead == null || lookahead instanceof OperatorField)
		{
			int consume = doubleData.tryParse (remaining, format);
			if (consume > ret)
			{
				parsed = doubleData;
				op = null;
				ret = consume;
			}	
			
			// Try a unit value on the rest of the line
			FieldUnitData unitData = new FieldUnitData(sb, unitGroup);
			consume = unitData.tryParse (remaining, unitData.getEffectiveFormat ());
			if (consume > ret)
			{
				parsed = unitData;
				op = null;
				ret = consume;
			}
		}

		remaining = remaining.substring (ret);

		// return appropriate field
		Field returnField = null;
		if (parsed != null)
			returnField = new ConstantField ((FieldData)parsed.clone ());
		else if (op != null)
			returnField = new OperatorField (sb, op);

		if(returnField != null)
			tokens.addLast2 (returnField);		
		
		return returnField;
	}

}
