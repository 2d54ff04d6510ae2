/*
 * Supplies captions for a parameter dialog: choices such as clear, by formula or specific, command
 * names, an email failure message and the usual dialog buttons.
 */
package com.selsaza.psnext_en.workflow;

import java.util.ListResourceBundle;

/** English strings of workflow.ParamDlg. */
public class ParamDlg_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// A new array is built on each call. ListResourceBundle reads the contents into its own
		// lookup table the first time a key is requested, so later lookups go by that table.
		return new Object[][] {
			{ "Attempted_to_link_to_report", "Attempted to link to report" },
			{ "Clear", "Clear" },
			{ "Generate_Data_View", "Generate Data View" },
			{ "Insert_Template_Project", "Insert Template Project" },
			{ "No_Change", "No Change" },
			{ "Send_EMail", "Send EMail" },
			{ "Set_Component", "Set Component" },
			{ "Set_Current_Component", "Set Current Component" },
			{ "Specific", "Specific" },
			{ "Update_from_click", "Update from click" },
			{ "_By_Formula_", "By Formula" },
			{ "Cancel", "Cancel" },
			{ "Close", "Close" },
			{ "Failed_to_send_email_", "Failed to send email" },
			{ "Help", "Help" },
			{ "Name", "Name" },
			{ "OK", "OK" },
			{ "Parameters", "Parameters" },
			{ "Value", "Value" },
		};
	}
}
