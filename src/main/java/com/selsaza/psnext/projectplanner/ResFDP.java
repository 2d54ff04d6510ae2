package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.framework.Resource;

/**
 * A wrapper for converting (Resource,FieldDataProvider) data into a
 * FieldDataProvider such as a Task or Assignment.  This is a pure-data
 * class; its members do not have explicit getters and setters in order to
 * keep the code lean.
**/
public class ResFDP implements FieldDataProviderProvider
{
	public Resource resource;				// The resource in question

	public FieldDataProvider provider;		// The provider object

	public boolean expandable;				// Whether or not this object should be expandable in task views

	//
	// ResFDPOutliner's data
	//

	public int outlineLevel;				// The outline level, which starts at 1; a level of 0 means unknown

	public ResFDP(Resource r, FieldDataProvider p)
	{
		this.resource = r;
		this.provider = p;
	}

	/**
	 * Get the ID of the field data provider type
	**/
	@Override
	public int getFieldDataProviderId()
	{
		return (provider != null) ? provider.getFieldDataProviderId() : 0;
	}

	@Override
	public FieldDataProvider getFieldDataProvider()
	{
		return provider;
	}

	@Override
	public int hashCode()
	{
		int hash = 31;
		// hashCode dereferences both members, so a null resource or provider throws here, while
		// getFieldDataProviderId tolerates a null provider.
		hash = hash * 7 + resource.hashCode();
		hash = hash * 31 + provider.hashCode();
		return hash;
	}

	@Override
	public boolean equals(Object otherObj)
	{
		if (otherObj instanceof ResFDP)
		{
			ResFDP r2 = (ResFDP) otherObj;
			// Equality is by identity of the resource and the provider, matching the
			// identity-based hash inputs.
			return this.resource == r2.resource && this.provider == r2.provider;
		}
		else
			return false;
	}
}
