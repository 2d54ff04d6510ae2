package com.selsaza.psnext.util;

public final class GroupingListTest$2 implements GroupingList.DataAccessor
{
	/**
	 * Groups nodes by their end value.
	 */
	public Object getValue(Object parentNode)
	{
		return ((GroupingListTest.ONode)parentNode).end;
	}
}
