/*
 * Comparison that returns the FieldData from the left operand's lessOrEqual, given the sandbox and
 * right operand, and displays as "<=".
 */
package com.selsaza.psnext.fieldengine;

public class LessOrEqualOperator extends ComparisonOperator
{

    public LessOrEqualOperator(int _typecode)
    {
        super(_typecode);
        initNames(messages, "lessThanOrEqual", false); //$NON-NLS-1$
    }

    @Override
	public FieldData compare(FieldSandbox _sandbox,FieldData _left, FieldData _right) throws FieldGetDataException
    {
        return _left.lessOrEqual(_sandbox,_right);
    }


    @Override
	public String getDisplayName()
    {
        return "<=";   //$NON-NLS-1$
    }


}
