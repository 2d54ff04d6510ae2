/*
 * Supplies a field data provider with no data behind it. It is not undoable, reports provider id 0
 * and internal id -1, and returns null for its field list provider, summary iterator and user data
 * block, so callers must handle those nulls.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.util.ExtIterator;

public class ReportFieldDataProvider implements FieldDataProvider
{

	@Override
	public boolean isUndoable()
	{
		return false;
	}

	@Override
	public int getFieldDataProviderId()
	{
		return 0;
	}

	@Override
	public long getInternalId()
	{
		return -1;
	}

	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox sandbox)
	{
		return null;
	}

	@Override
	public ExtIterator getSummaryIterator()
	{
		return null;
	}

	@Override
	public UserDataBlock getUserDataBlock()
	{
		return null;
	}

}
