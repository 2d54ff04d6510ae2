package com.selsaza.psnext.util;

public final class GroupingListTest$3 implements GroupingList.DataAccessor
{
	/**
	 * Groups nodes by their start value, the same key as the first accessor.
	 */
	public Object getValue(Object parentNode)
	{
		return ((GroupingListTest.ONode)parentNode).start;
	}
}
