/*
 * English texts for api.PermissionItem messages about missing users and invalid field,
 * organization, type and user-id arguments. All are plain strings without placeholders, returned
 * as written by getString.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.PermissionItem. */
public class PermissionItem_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Currently_there_are_no_users", "Currently there are no users" },
			{ "The_field_specified_by_the", "The field specified by the" },
			{ "The_organization_specified", "The organization specified" },
			{ "The_type_parameter_must_be", "The type parameter must be" },
			{ "The_user_ID_specified_by_the", "The user id specified by the" },
			{ "This_object_can_not_be_used", "This object can not be used" },
		};
	}
}
