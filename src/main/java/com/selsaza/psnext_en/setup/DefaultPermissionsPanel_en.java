package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.DefaultPermissionsPanel. */
public class DefaultPermissionsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Default_Permissions", "Default Permissions" },
			{ "Document_Workflow_Button", "Document Workflow Button" },
			{ "Document_Workflow_Label", "Document Workflow Label" },
			{ "Document_Workflow_Title", "Document Workflow Title" },
			{ "Fields_Button", "Fields Button" },
			{ "Fields_Button_label", "Fields Button label" },
			{ "Fields_Permissions_Title", "Fields Permissions Title" },
			{ "FormTab_Button", "Form Tab Button" },
			{ "FormTab_Button_label", "Form Tab Button label" },
			{ "FormTab_Permissions_Title", "Form Tab Permissions Title" },
			{ "Issue_Workflow_Button", "Issue Workflow Button" },
			{ "Issue_Workflow_Label", "Issue Workflow Label" },
			{ "Issue_Workflow_Title", "Issue Workflow Title" },
			{ "OrgCost_Button", "Org Cost Button" },
			{ "OrgCost_Button_label", "Org Cost Button label" },
			{ "OrgCost_Permissions_Title", "Org Cost Permissions Title" },
			{ "OrgDoc_Button", "Org Doc Button" },
			{ "OrgDoc_Button_label", "Org Doc Button label" },
			{ "OrgDoc_Permissions_Title", "Org Doc Permissions Title" },
			{ "OrgIssue_Button", "Org Issue Button" },
			{ "OrgIssue_Button_label", "Org Issue Button label" },
			{ "OrgIssue_Permissions_Title", "Org Issue Permissions Title" },
			{ "OrgRes_Button", "Org Res Button" },
			{ "OrgRes_Button_label", "Org Res Button label" },
			{ "OrgRes_Permissions_Title", "Org Res Permissions Title" },
			{ "OrgSetup_Button", "Org Setup Button" },
			{ "OrgSetup_Button_label", "Org Setup Button label" },
			{ "OrgSetup_Permissions_Title", "Org Setup Permissions Title" },
			{ "OrgUser_Button", "Org User Button" },
			{ "OrgUser_Button_label", "Org User Button label" },
			{ "OrgUser_Permissions_Title", "Org User Permissions Title" },
			{ "Organizations", "Organizations" },
			{ "PooWp_Button", "Poo Wp Button" },
			{ "PooWp_Button_label", "Poo Wp Button label" },
			{ "PooWp_Permissions_Title", "Poo Wp Permissions Title" },
			{ "Poo_Permissions_Title", "Poo Permissions Title" },
			{ "Poos_Button", "Poos Button" },
			{ "Poos_Button_label", "Poos Button label" },
			{ "Portfolio_Folder_Button", "Portfolio Folder Button" },
			{ "Portfolio_Folder_Title", "Portfolio Folder Title" },
			{ "Portfolio_Folder_label", "Portfolio Folder label" },
			{ "ProjWp_Button", "Proj Wp Button" },
			{ "ProjWp_Button_label", "Proj Wp Button label" },
			{ "ProjWp_Permissions_Title", "Proj Wp Permissions Title" },
			{ "Project_Permissions_Title", "Project Permissions Title" },
			{ "Projects_Button", "Projects Button" },
			{ "Projects_Button_label", "Projects Button label" },
			{ "Report_Button", "Report Button" },
			{ "Report_Button_label", "Report Button label" },
			{ "Report_Permissions_Title", "Report Permissions Title" },
			{ "Static_Report_Button", "Static Report Button" },
			{ "Static_Report_Button_label", "Static Report Button label" },
			{ "Static_Report_Permissions_Title", "Static Report Permissions Title" },
			{ "View_Def_Button", "View Def Button" },
			{ "View_Def_Button_label", "View Def Button label" },
			{ "View_Def_Permissions_Title", "View Def Permissions Title" },
		};
	}
}
