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
			{ "Bad_starter_states2", "Bad starter states2" },
			{ "No_Doc_RespACL_states2", "No Doc Resp ACL states2" },
			{ "No_Issue_RespACL_states2", "No Issue Resp ACL states2" },
			{ "No_Obj_RespACL_states2", "No Obj Resp ACL states2" },
			{ "No_RespACL_states", "No Resp ACL states" },
		};
	}
}
