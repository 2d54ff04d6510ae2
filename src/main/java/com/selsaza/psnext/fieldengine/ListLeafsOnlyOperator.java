/*
 * List operator that keeps only leaves. fetchData evaluates parameter 0 as a list filtered by
 * LeafsOnlyFilterCriteria, and acceptsTarget applies the same rule. Outline nodes with children
 * are excluded, while targets that are not nodes are accepted.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public class ListLeafsOnlyOperator extends ListOperator
{
	public ListLeafsOnlyOperator(int _typeCode)
	{
		super(_typeCode);
		loadResources(messages, "ListExcludeParents");  //$NON-NLS-1$
	}
	
    @Override
	public String getTitle()
    {
        return "ListExcludeParents"; //$NON-NLS-1$
    }
    
    @Override
	public FieldData fetchData(FieldSandbox _sandbox,ArrayList _params, FieldDataProvider  _object, Slot  _slot, ExtIterator _xtraRef,FieldDataOperator _theOperator,boolean isLocalOverrideEnabled)
		throws FieldGetDataException
	{
		return evaluateList(_sandbox,(Field)_params.get(0), _object, _slot, _xtraRef, null, isLocalOverrideEnabled, new LeafsOnlyFilterCriteria());
	}

	@Override
	public boolean acceptsTarget(FieldSandbox _sandbox,Object target)
	{
		// Mirrors LeafsOnlyFilterCriteria.accepts, so changing one rule without the other makes
		// accepted targets and fetched lists disagree.
		if (target instanceof OutlineNode)
			return !((OutlineNode)target).hasChildren();
		return true;
	}
}
