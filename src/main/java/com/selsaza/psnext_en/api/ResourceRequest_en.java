/*
 * English texts for api.ResourceRequest messages about editability, locking, state, saving and the
 * logged-in user's rights, plus the Resource_Request label. No value holds a placeholder, so
 * getString output can be shown directly.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.ResourceRequest. */
public class ResourceRequest_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "A_ResourceRequest_can_only", "A resource request can only" },
			{ "Field_is_not_editable_", "Field is not editable" },
			{ "Resource_Request", "Resource request" },
			{ "The_currently_logged_in_user", "The currently logged in user" },
			{ "The_logged_in_user_does_not1", "The logged in user does not" },
			{ "Unable_to_lock", "Unable to lock" },
			{ "Wrong_State", "Wrong state" },
			{ "lockNotRequired", "Lock not required" },
			{ "save_error", "Save error" },
		};
	}
}
