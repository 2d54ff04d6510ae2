/*
 * Supplies names for workflow history reasons such as admin, initial, user action, type change and
 * workflow edit. It also holds labels for history columns and for an unknown user.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WorkFlowState. */
public class WorkFlowState_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Upper-case keys map to themselves, with underscores replaced by spaces.
		return new Object[][] {
			{ "ADMIN", "ADMIN" },
			{ "BADTYPE", "BADTYPE" },
			{ "INITIAL", "INITIAL" },
			{ "NEW_WORKFLOW", "NEW WORKFLOW" },
			{ "TYPE_CHANGE", "TYPE CHANGE" },
			{ "USER_ACTION", "USER ACTION" },
			{ "Unknown_User", "Unknown User" },
			{ "WORKFLOW_EDIT", "WORKFLOW EDIT" },
			{ "WorkFlow_Action_Type", "Work Flow Action Type" },
			{ "WorkFlow_Detail", "Work Flow Detail" },
			{ "WorkFlow_From_State", "Work Flow From State" },
			{ "WorkFlow_To_State", "Work Flow To State" },
			{ "WorkFlow_User", "Work Flow User" },
		};
	}
}
