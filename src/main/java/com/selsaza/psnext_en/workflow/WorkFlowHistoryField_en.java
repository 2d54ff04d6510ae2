/*
 * Supplies the wording of workflow history entries: who created or performed an action, state
 * changes, type changes and automatic updates.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WorkFlowHistoryField. */
public class WorkFlowHistoryField_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// WorkflowHistoryFormat uses argument 0 twice, first as a short date and then as a short
		// time, followed by argument 1 after a colon. Several fragments start or end with a space
		// or comma, and those characters are part of the values.
		return new Object[][] {
			{ "An_unknown_user_reference", "An unknown user reference" },
			{ "Automatically_updated", "Automatically updated" },
			{ "Created_by", "Created by" },
			{ "Forced_into_state", "Forced into state " },
			{ "Type_changed_to", "Type changed to " },
			{ "WorkflowHistoryFormat", "{0,date,short} {0,time,short}: {1}" },
			{ "_action", "Action" },
			{ "_changing_state_to", "Changing state to" },
			{ "_migrating_the_state_to", ", migrating the state to " },
			{ "by", " by " },
			{ "performed_", "Performed" },
			{ "to_match_changes_made_to_the", "To match changes made to the" },
			{ "to_reflect_a_new_workflow", "To reflect a new workflow" },
			{ "WorkFlowHistoryFld", "Work Flow History" },
		};
	}
}
