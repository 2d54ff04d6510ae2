/*
 * Comparison that delegates to the left operand's lessThan, with the sandbox and right operand,
 * and displays as "<".
 */
package com.selsaza.psnext.fieldengine;

public class LessOperator extends ComparisonOperator
{
    public LessOperator(int _typecode)
    {
        super(_typecode);
        initNames(messages, "lessThan", false); //$NON-NLS-1$
    }

    @Override
	public FieldData compare(FieldSandbox _sandbox,FieldData _left, FieldData _right) throws FieldGetDataException
    {
        return _left.lessThan(_sandbox,_right);
    }

    @Override
	public String getDisplayName()
    {
        return "<";   //$NON-NLS-1$
    }


}
