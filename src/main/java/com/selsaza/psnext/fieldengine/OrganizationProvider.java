package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Organization;

/** This is an interface that allows fields to get Organizations as data
 *
 */
public interface OrganizationProvider
{
    /**
     * Get an organization.
     * @return the Organization object
     */
    Organization getOrganization();

    /**
     * The provider is historical and allow fetching organization by time.
     */
    interface Historical extends OrganizationProvider
    {
   	 	/**
   	 	 * Fetches the organization by time.
   	 	 * @param millis the time.
   	 	 * @return an Organization.
   	 	 */
   	 	Organization getOrganization(long millis);
    }
}
