/*
 * Supplies texts for withdrawing a requested action: a title, a yes or no question, a
 * missing-action notice, and a dated request label with a {0} slot.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WorkFlowStateVoteField. */
public class WorkFlowStateVoteField_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Action_no_longer_exists", "Action no longer exists" },
			{ "_Requested_on_0_", "Requested on {0}" },
			{ "Revert_workflow_message", "You have already requested this action. Withdraw your request?" },
			{ "Revert_workflow_title", "Withdraw Request" },
		};
	}
}
