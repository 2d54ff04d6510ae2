package com.selsaza.psnext.framework;

import java.util.Comparator;

/**
 * Orders user roles by internal id, then by display order.
 */
public class UserRoleComparator implements Comparator
{
	@Override
	public int compare( Object o1, Object o2 )
	{
		// A difference of two longs; internal ids far apart could overflow and flip the sign.
		long v = (((UserRoleObject)o1).getInternalId() - ((UserRoleObject)o2).getInternalId());
		
		if( v < 0 )
			return -1;
		if( v > 0 )
			return 1;
		
		// same internal id: order by display position
		return ((UserRoleObject)o1).getDisplayOrder() - ((UserRoleObject)o2).getDisplayOrder();
	}

	/*
	 *	Never equal to another object.
	 */
	@Override
	public boolean equals( Object o )
	{
		return false;
	}
	
}
