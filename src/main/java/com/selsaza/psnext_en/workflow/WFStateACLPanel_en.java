/*
 * Supplies permission captions for a state access panel, including the custom choice and the text
 * for key bStateACL.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFStateACLPanel. */
public class WFStateACLPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Access_Manager_title", "Access Manager title" },
			{ "Permissions", "Permissions" },
			{ "_Custom_", "Custom" },
			{ "bStateACL", "State ACL" },
		};
	}
}
