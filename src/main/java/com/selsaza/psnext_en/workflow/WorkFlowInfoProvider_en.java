package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WorkFlowInfoProvider. */
public class WorkFlowInfoProvider_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Exception_sending_work_flow", "Exception sending work flow" },
			{ "TriggerInitiErrMsg", "Trigger Initi Err Msg" },
			{ "TriggerStateChangeErrMsg", "Trigger State Change Err Msg" },
			{ "TriggerWFStatusErrMsg", "Trigger WFStatus Err Msg" },
		};
	}
}
