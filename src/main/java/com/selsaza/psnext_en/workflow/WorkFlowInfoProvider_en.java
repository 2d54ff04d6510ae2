/*
 * Provides error message prefixes for a workflow that fails to start, change state or set status.
 * Each of those ends in a colon and a space, while the exception-sending message is plain text.
 */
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
			{ "TriggerInitiErrMsg", "The workflow could not be started: " },
			{ "TriggerStateChangeErrMsg", "The workflow state could not be changed: " },
			{ "TriggerWFStatusErrMsg", "The workflow status could not be set: " },
		};
	}
}
