/*
 * English texts for api.User messages about sessions, organizations, roles and resource links.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.User. */
public class User_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// _0_is_not_a_valid_user_role_ is a MessageFormat pattern: formatting it with "Guest"
		// gives "Guest is not a valid user role", while getString alone returns the literal {0}.
		return new Object[][] {
			{ "Person", "Person" },
			{ "The_currently_logged_in_user", "The currently logged in user" },
			{ "The_given_resource_has_not", "The given resource has not" },
			{ "The_given_resource_is_already", "The given resource is already" },
			{ "User", "User" },
			{ "You_cannot_remove_rights_from", "You cannot remove rights from" },
			{ "You_cannot_specify_a_new_role", "You cannot specify a new role" },
			{ "You_must_specify_a_valid_Organization_", "You must specify a valid organization" },
			{ "You_must_supply_a_valid_Session", "You must supply a valid session" },
			{ "_0_is_not_a_valid_user_role_", "{0} is not a valid user role" },
		};
	}
}
