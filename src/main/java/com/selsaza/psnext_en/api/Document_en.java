/*
 * English texts for api.Document messages, served by ResourceBundle lookup under base name
 * com.selsaza.psnext_en.api.Document.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.Document. */
public class Document_en extends ListResourceBundle
{
	/**
	 * ListResourceBundle calls this lazily and builds its key map from the rows, so every row must
	 * hold a String key and a non-null value.
	 */
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Document", "Document" },
			{ "One_or_more_errors_occurred9", "One or more errors occurred" },
			{ "Since_it_was_loaded_this1", "Since it was loaded this" },
			{ "The_currently_logged_in_user", "The currently logged in user" },
			{ "The_logged_in_user_does_not1", "The logged in user does not" },
			{ "This_issue_has_been_deleted", "This issue has been deleted" },
			{ "doc", "Document" },
			{ "fileCheckError", "File check error" },
			{ "invalidAction", "Invalid action" },
			{ "negative_internal_id", "Negative internal id" },
			{ "negative_internal_id1", "Negative internal id1" },
			{ "new_org", "New org" },
			{ "notPublished", "Not published" },
		};
	}
}
