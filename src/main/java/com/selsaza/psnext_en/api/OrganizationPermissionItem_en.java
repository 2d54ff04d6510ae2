/*
 * English texts for api.OrganizationPermissionItem messages about cost item, document, issue and
 * resource permissions. Cost_Item_permissions_cannot and Resource_permissions_cannot also appear,
 * with equal text, in WrappedACL_en.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.OrganizationPermissionItem. */
public class OrganizationPermissionItem_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Cost_Item_permissions_cannot", "Cost item permissions cannot" },
			{ "Doc_permissions", "Doc permissions" },
			{ "Issue_permissions", "Issue permissions" },
			{ "Resource_permissions_cannot", "Resource permissions cannot" },
		};
	}
}
