package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WorkFlowDialog. */
public class WorkFlowDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Bad_starter_states", "Bad starter states" },
			{ "Bad_starter_states2", "Bad starter states" },
			{ "No_Doc_RespACL_states2", "No Doc Resp ACL states" },
			{ "No_Issue_RespACL_states2", "No Issue Resp ACL states" },
			{ "No_Obj_RespACL_states2", "No Obj Resp ACL states" },
			{ "No_RespACL_states", "No Resp ACL states" },
			{ "0_EmailMgrDlg_title", "{0} Email Mgr Dlg title" },
			{ "0_Workflow", "{0} Workflow" },
			{ "Blank_name_not_allowed_", "Blank name not allowed" },
			{ "Cancel", "Cancel" },
			{ "Close", "Close" },
			{ "Help", "Help" },
			{ "Name_", "Name" },
			{ "Non_Unique_state_0", "Non Unique state {0}" },
			{ "OK", "OK" },
			{ "Select_final_state", "Select final state" },
			{ "Select_initial_state", "Select initial state" },
			{ "There_is_already", "There is already" },
		};
	}
}
