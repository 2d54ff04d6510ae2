/*
 * Provides the ACL column and access captions and the delete confirmation texts. Both confirm keys
 * map to the same words.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.DocWorkFlowACLList. */
public class DocWorkFlowACLList_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "ACL", "ACL" },
			{ "Work_Flow_Access", "Work Flow Access" },
			{ "Confirm_Delete", "Confirm Delete" },
			{ "Confirm_Delete_Title", "Confirm Delete" },
		};
	}
}
