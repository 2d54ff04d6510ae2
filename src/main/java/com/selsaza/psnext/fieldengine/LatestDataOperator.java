/*
 * Returns the end of its parameters' merged slot as a date, using getMergedSlot from
 * EarliestDataOperator, which this class extends.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public class LatestDataOperator extends EarliestDataOperator
{
	public LatestDataOperator(int _typecode)
	{
		super(_typecode);
		loadResources(messages, "DataFinish");  //$NON-NLS-1$
	}
	
    @Override
	public FieldData evaluateArguments(FieldSandbox _sandbox, ArrayList _params, FieldDataProvider  _object, Slot  _slot, ExtIterator _xtraRef,FieldDataOperator _theOperator,boolean isLocalOverrideEnabled) throws FieldGetDataException
    {
        Slot result = getMergedSlot(_sandbox,_params, _object);
        if (result!=null)
            return new FieldDateData(_sandbox, result.getEnd());
        // When no slot can be merged, the date is built from -1L.
        return new FieldDateData(_sandbox, -1L);
    }

	@Override
    public String getTitle()
    {
        return "DataFinish";  //$NON-NLS-1$
    }

}
