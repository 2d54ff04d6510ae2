/*
 * English texts for api.Timesheet: status names, null-input errors and patterns with placeholders.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.Timesheet. */
public class Timesheet_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Formatted with MessageFormat, can_not_do_action with "Saving" and "Submitted" gives
		// "Saving is not allowed while the timesheet status is Submitted.", and
		// The_logged_in_user_does_not with "the right to edit" gives "The logged in user does not
		// have the right to edit."
		return new Object[][] {
			{ "A_null_task_object_can_not", "A null task object can not" },
			{ "Approved", "Approved" },
			{ "Locked", "Locked" },
			{ "None", "None" },
			{ "Reviewed", "Reviewed" },
			{ "Rework", "Rework" },
			{ "Submitted", "Submitted" },
			{ "The_list_of_tasks_is_null_", "The list of tasks is null" },
			{ "The_logged_in_user_does_not", "The logged in user does not have {0}." },
			{ "Working", "Working" },
			{ "can_not_do_action", "{0} is not allowed while the timesheet status is {1}." },
			{ "editability", "the right to edit" },
			{ "notPublishedProject", "Not published project" },
			{ "rights", "approval rights over this resource" },
			{ "save", "Saving" },
		};
	}
}
