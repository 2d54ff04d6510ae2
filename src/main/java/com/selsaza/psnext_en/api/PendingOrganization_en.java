/*
 * English texts for api.PendingOrganization messages. The_same_organization_may and
 * This_organization_is_not_part repeat entries of Organization_en, and since each bundle is looked
 * up on its own, a change to one copy leaves the other untouched.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.PendingOrganization. */
public class PendingOrganization_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "PendingOrganization", "Pending organization" },
			{ "The_following_users_currently", "The following users currently" },
			{ "The_same_organization_may", "The same organization may" },
			{ "This_organization_is_not_part", "This organization is not part" },
			{ "Unable_to_determine_if_anyone", "Unable to determine if anyone" },
		};
	}
}
