/*
 * Accepts a LaborResource only when the performing organisations contain it and the active filter
 * manager accepts it for the stored list object type. Any other object passes unchecked.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.Criteria;

/**
 * The FilterCriteria for resources
 *
 */
public class ResourceFilterCriteria implements Criteria
{
	/**
	 * Constructor
	 * @param filterManager The ActiveFilterManager
	 */
	public ResourceFilterCriteria(
		Sandbox sandbox,
		ActiveFilterManager filterManager,
		PerformingOrgs performingOrgs,
		long listObjectTypeId)
	{
		this.sandbox = sandbox;
		this.filterManager = filterManager;
		this.performingOrgs = performingOrgs;
		this.resourceId = listObjectTypeId;
	}

	/**
	 * Test whether this resource should be accepted
	 */
	@Override
	public boolean accepts(Object o)
	{
		if (o instanceof LaborResource)
		{
			LaborResource resource = (LaborResource) o;
			// The performing-organisations test runs first, and filterManager is asked only for
			// resources it contains.
			return
				performingOrgs.containsResource((Resource) resource) &&
				filterManager.accepts(
					sandbox,
					resource, null,
					resourceId);
		}
		else
			return true;
	}

	@Override
	public Object clone()
	{
		// The copy shares the same filter manager and performing-organisations objects, so changes
		// to them affect both criteria.
		return new ResourceFilterCriteria (
			sandbox, this.filterManager, this.performingOrgs, this.resourceId);
	}

	private Sandbox sandbox;
	public ActiveFilterManager filterManager;
	private PerformingOrgs performingOrgs;
	private long resourceId;
}
