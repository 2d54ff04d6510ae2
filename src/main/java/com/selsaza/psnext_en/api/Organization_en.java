/*
 * English texts for api.Organization messages about locking, document and issue permissions,
 * access rights and the organization tree.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.Organization. */
public class Organization_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// You_do_not_have_permission and You_do_not_have_permission1 hold identical text but are
		// separate keys, so changing one leaves the other as it is. None of these values carries a
		// placeholder.
		return new Object[][] {
			{ "An_error_occurred_when_locking", "An error occurred when locking" },
			{ "No_org_doc_permission", "No org doc permission" },
			{ "No_org_issue_permission", "No org issue permission" },
			{ "Organization", "Organization" },
			{ "Parameter_must", "Parameter must" },
			{ "The_root_organization_may", "The root organization may" },
			{ "The_same_organization_may", "The same organization may" },
			{ "This_organization_is_not_part", "This organization is not part" },
			{ "You_do_not_have_access_to", "You do not have access to" },
			{ "You_do_not_have_permission", "You do not have permission" },
			{ "You_do_not_have_permission1", "You do not have permission" },
			{ "You_must_have_access_rights", "You must have access rights" },
		};
	}
}
