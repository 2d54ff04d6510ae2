/*
 * Rejects outline nodes that have children; any object that is not an outline node passes.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.OutlineNode;

public class LeafsOnlyFilterCriteria implements Criteria
{
	@Override
	public boolean accepts(Object _object)
	{
		if (_object instanceof OutlineNode)
			return !((OutlineNode)_object).hasChildren();
		return true;
	}

	@Override
	public Object clone()
	{
		// The criteria holds no state, so a fresh instance serves as the clone.
		return new LeafsOnlyFilterCriteria();
	}
}
