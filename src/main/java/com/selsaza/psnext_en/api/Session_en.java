/*
 * English texts for api.Session messages about logging in and out, sending email, configuration
 * and XML import or export, access levels and session start-up.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.Session. */
public class Session_en extends ListResourceBundle
{
	/**
	 * ListResourceBundle turns the returned rows into its lookup map on first use. A key missing
	 * here makes getString throw MissingResourceException when no parent bundle supplies it.
	 */
	@Override
	protected Object[][] getContents()
	{
		// You_do_not_have_access_to1 is the only access-denied key in this bundle; the unsuffixed
		// You_do_not_have_access_to found in other bundles is absent here.
		return new Object[][] {
			{ "Already_logged_in_", "Already logged in" },
			{ "BadDistrActMsg", "Bad distr act msg" },
			{ "BlankEmailSubject", "Blank email subject" },
			{ "EmailFailure", "Email failure" },
			{ "EmailNotEnabled", "Email not enabled" },
			{ "Failure_occurred_while_attempting", "Failure occurred while attempting to log in" },
			{ "InvalidEmailFrom", "Invalid email from" },
			{ "InvalidToAddress", "Invalid to address" },
			{ "Logout_failed_because_you", "Logout failed because you are not logged in" },
			{ "Resource_is_missing_labor", "Resource is missing labor" },
			{ "Session_cfg_export_failed", "Session cfg export failed" },
			{ "Session_cfg_import_failed", "Session cfg import failed" },
			{ "Session_xml_export_failed", "Session xml export failed" },
			{ "Session_xml_import_failed", "Session xml import failed" },
			{ "The_accessLevel_parameter", "The access level parameter" },
			{ "The_logged_in_user_does_not", "The logged in user does not" },
			{ "The_requested_category_does", "The requested category does" },
			{ "There_was_a_problem_initializing", "There was a problem initializing the session" },
			{ "You_do_not_have_access_to1", "You do not have access to" },
			{ "You_must_log_in_first_", "You must log in first" },
			{ "accessLevelUsageError", "Access level usage error" },
		};
	}
}
