/*
 * English captions, checkbox labels and section headings for an XML import options dialog. They
 * are built as a fresh key/text array that ListResourceBundle reads once.
 */
package com.selsaza.psnext_en.importexport;

import java.util.ListResourceBundle;

/** English strings of importexport.XMLOptionDlg. */
public class XMLOptionDlg_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "File_schema", "File schema" },
			{ "XML_Import_Options", "XML Import Options" },
			{ "Assignments_No_Tasks", "Assignments No Tasks" },
			{ "Cancel", "Cancel" },
			{ "Confirm_Task_Import", "Confirm Task Import" },
			{ "Create_Users", "Create Users" },
			{ "Default_Cost_Org", "Default Cost Org" },
			{ "Default_Resource_Org", "Default Resource Org" },
			{ "Default_User_Org", "Default User Org" },
			{ "Help", "Help" },
			{ "Log_Msg_Check", "Log Msg Check" },
			{ "OK", "OK" },
			{ "Select_All", "Select All" },
			{ "Show_Msg_Check", "Show Msg Check" },
			{ "The_XML_file_sections", "The XML file sections" },
			{ "XML_File_Sections", "XML File Sections" },
		};
	}
}
