/*
 * English texts for api.Resource messages about sessions, organizations, calendars, locking,
 * saving and the logged-in user.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.Resource. */
public class Resource_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Many keys differ only by a trailing digit, such as The_currently_logged_in_user, 1 and
		// 2, and This_resource_was_saved_but, 1 and 2. They hold the same text, yet each is looked
		// up on its own. You_must_supply_a_valid_Session1 has its own text ending in 1. Several
		// rows also appear, with equal text, in CostItem_en and User_en.
		return new Object[][] {
			{ "Pending_calendar_is_null", "Pending calendar is null" },
			{ "Person", "Person" },
			{ "Resource", "Resource" },
			{ "The_currently_logged_in_user", "The currently logged in user" },
			{ "The_currently_logged_in_user1", "The currently logged in user" },
			{ "The_currently_logged_in_user2", "The currently logged in user" },
			{ "The_given_user_is_already", "The given user is already" },
			{ "The_logged_in_user_does_not", "The logged in user does not" },
			{ "The_logged_in_user_does_not2", "The logged in user does not" },
			{ "There_was_a_problem_saving", "There was a problem saving" },
			{ "This_resource_was_saved_but", "This resource was saved but" },
			{ "This_resource_was_saved_but1", "This resource was saved but" },
			{ "This_resource_was_saved_but2", "This resource was saved but" },
			{ "You_cannot_lock_a_published", "You cannot lock a published" },
			{ "You_must_specify_a_valid_Organization_", "You must specify a valid organization" },
			{ "You_must_supply_a_valid_Session", "You must supply a valid session" },
			{ "You_must_supply_a_valid_Session1", "You must supply a valid session1" },
		};
	}
}
