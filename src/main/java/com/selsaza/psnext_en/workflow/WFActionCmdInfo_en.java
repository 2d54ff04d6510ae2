/*
 * Names workflow command types, their parameters, and field labels such as dates, workspace and
 * version, for showing command details.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.WFActionCmdInfo. */
public class WFActionCmdInfo_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// _0_Command holds a {0} placeholder that a caller fills in; read raw, the braces appear
		// as text. The keys reports and updateContext are lower case and must be looked up that
		// way.
		return new Object[][] {
			{ "Active_Workspace", "Active Workspace" },
			{ "Background", "Background" },
			{ "Capture_Date", "Capture Date" },
			{ "Close", "Close" },
			{ "Data_View", "Data View" },
			{ "Email", "Email" },
			{ "Finish_Date", "Finish Date" },
			{ "ID", "ID" },
			{ "Insert_Before_Task", "Insert Before Task" },
			{ "Launch", "Launch" },
			{ "Launch_parameters", "Launch parameters" },
			{ "Layout", "Layout" },
			{ "Log_Capture", "Log Capture" },
			{ "N_A", "N A" },
			{ "Name", "Name" },
			{ "Object_Save", "Object Save" },
			{ "Save", "Save" },
			{ "Set_Field_Values", "Set Field Values" },
			{ "Start_Date", "Start Date" },
			{ "State_Change", "State Change" },
			{ "System_Command", "System Command" },
			{ "Task_Filter", "Task Filter" },
			{ "Template_Project_ID", "Template Project ID" },
			{ "UI_Command", "UI Command" },
			{ "Unknown", "Unknown" },
			{ "Version", "Version" },
			{ "Workspace", "Workspace" },
			{ "_0_Command", "{0} Command" },
			{ "reports", "Reports" },
			{ "updateContext", "Update Context" },
		};
	}
}
