package com.selsaza.psnext.util;

public final class GroupingListTest$1 implements GroupingList.DataAccessor
{
	/**
	 * Groups nodes by their start value.
	 */
	public Object getValue(Object parentNode)
	{
		return ((GroupingListTest.ONode)parentNode).start;
	}
}
