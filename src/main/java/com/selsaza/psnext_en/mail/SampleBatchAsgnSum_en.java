/*
 * Provides fourteen English labels, none with format slots, for ResourceBundle lookup.
 */
package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.SampleBatchAsgnSum. */
public class SampleBatchAsgnSum_en extends ListResourceBundle
{
	/**
	 * getContents returns a new array on each call, but ListResourceBundle calls it only once per
	 * instance when first building its lookup map.
	 */
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Asgn_Finish", "Assignment finish" },
			{ "Asgn_Start", "Assignment start" },
			{ "Assignee", "Assignee" },
			{ "Batch_Asgn_Summary", "Batch asgn summary" },
			{ "Days", "Days" },
			{ "Organization", "Organization" },
			{ "ProjectRefFld", "Project ref fld" },
			{ "Project_Finish", "Project finish" },
			{ "Project_Mgr1", "Project mgr1" },
			{ "Project_Mgr2", "Project mgr2" },
			{ "Project_Mgr3", "Project mgr3" },
			{ "Project_Name", "Project name" },
			{ "Project_Start", "Project start" },
			{ "Task_Name", "Task name" },
		};
	}
}
