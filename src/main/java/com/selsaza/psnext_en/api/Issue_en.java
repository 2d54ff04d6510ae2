/*
 * English texts for api.Issue messages about deletion errors, permissions, publication state and
 * negative internal ids.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.Issue. */
public class Issue_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Both issue and Issue map to the same text. Lookup is case-sensitive, so they stay
		// distinct keys, as do negative_internal_id and negative_internal_id2.
		return new Object[][] {
			{ "Del_errors_occurred", "Del errors occurred" },
			{ "Issue", "Issue" },
			{ "One_or_more_errors_occurred9", "One or more errors occurred" },
			{ "The_currently_logged_in_user", "The currently logged in user" },
			{ "The_logged_in_user_does_not1", "The logged in user does not" },
			{ "This_issue_has_been_deleted", "This issue has been deleted" },
			{ "invalidAction", "Invalid action" },
			{ "issue", "Issue" },
			{ "negative_internal_id", "Negative internal id" },
			{ "negative_internal_id2", "Negative internal id2" },
			{ "new_org", "New org" },
			{ "notPublished", "Not published" },
		};
	}
}
