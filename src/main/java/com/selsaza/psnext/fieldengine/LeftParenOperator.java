/*
 * Opening parenthesis: it displays as "(" and reports itself as range-based, and evaluating its
 * arguments returns null without reading them.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public class LeftParenOperator extends FieldDataOperator
{
    public LeftParenOperator(int _typecode)
    {
        super(_typecode);
    }

    
    @Override
	public String getDisplayName()
    {
        return "("; //$NON-NLS-1$
    }

	@Override
	public boolean isRangeBased() {
		return true;
	}

    @Override
	public FieldData evaluateArguments(FieldSandbox _sandbox,ArrayList thelist, FieldDataProvider  _object, Slot  _slot, ExtIterator _xtraRef,FieldDataOperator _theOperator,boolean isLocalOverrideEnabled) throws FieldGetDataException
    {
        return null;
    }


}
