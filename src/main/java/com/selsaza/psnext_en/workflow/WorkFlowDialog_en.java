/*
 * Supplies the workflow editor's titles and buttons. It also holds check messages for unreachable
 * states, states without responsibles, missing initial or final states, and duplicate names.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WorkFlowDialog. */
public class WorkFlowDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Bad_starter_states and No_RespACL_states end in a newline, and Bad_starter_states2
		// starts with one. As a result, text joined after the first part or before the second
		// begins on its own line. Keys ending in _0 or starting with 0_ hold a {0} slot, and so
		// does There_is_already.
		return new Object[][] {
			{ "Bad_starter_states", "These states cannot be reached from the initial state:\n" },
			{ "Bad_starter_states2", "\nLink them to the workflow or delete them before saving." },
			{ "No_Doc_RespACL_states2", "Documents in these states will have no responsible. Save anyway?" },
			{ "No_Issue_RespACL_states2", "Issues in these states will have no responsible. Save anyway?" },
			{ "No_Obj_RespACL_states2", "Give each of these states a responsible before saving." },
			{ "No_RespACL_states", "These states have no responsibles:\n" },
			{ "0_EmailMgrDlg_title", "{0} Email Mgr Dlg title" },
			{ "0_Workflow", "{0} Workflow" },
			{ "Blank_name_not_allowed_", "A blank name is not allowed." },
			{ "Cancel", "Cancel" },
			{ "Close", "Close" },
			{ "Help", "Help" },
			{ "Name_", "Name" },
			{ "Non_Unique_state_0", "There is already a state named {0}." },
			{ "OK", "OK" },
			{ "Select_final_state", "Select a final state." },
			{ "Select_initial_state", "Select an initial state." },
			{ "There_is_already", "There is already a workflow named {0}." },
		};
	}
}
