/*
 * Reverses IsDescendantOf: the first parameter is the ancestor and the second the candidate
 * descendant, so validation and evaluation both pass the parameters to the inherited helpers in
 * swapped order.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public class IsParentOf extends IsDescendantOf
{
	public IsParentOf(int _typecode)
	{
		super(_typecode);
		loadResources(messages, "IsParentOf");  //$NON-NLS-1$
	}
	
	@Override
	public String getDisplayName()
	{
		return messages.getString("IsParentOf");  //$NON-NLS-1$
	}
	@Override
	public String getTitle() {
		return "IsParentOf"; //$NON-NLS-1$
	}
  
	
    @Override
	public FieldData validate(FieldSandbox _sandbox, ArrayList _params, FieldDataOperator _theOperator) throws Exception
    {
    	return checkDescendant((Field) _params.get(1), (Field) _params.get(0));    	
    }

	
	@Override
	public FieldData evaluateArguments(FieldSandbox  _sandbox, 
    		ArrayList _params, FieldDataProvider  _object, 
    		Slot  _slot, ExtIterator _xtraRef, FieldDataOperator _theOperator,
    		boolean isLocalOverrideEnabled) throws FieldGetDataException
	{
    	// Parameter 1 is the child and parameter 0 the parent, so IsParentOf(A, B) is true when
    	// each node of B is A or lies under A.
    	return evaluateDescendant((Field)_params.get(1), (Field)_params.get(0), _sandbox, _object, _slot, _xtraRef, _theOperator, isLocalOverrideEnabled);
	}
}
