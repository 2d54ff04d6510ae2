/*
 * English texts for the default permissions panel, one group for each kind of object: fields, form
 * tabs, workflows, organization items, special versions, tasks, portfolio folders, projects,
 * reports and view definitions. Most groups use three keys that share a prefix: _Button gives the
 * button caption ending in "...", _Button_label gives the line beside it and _Permissions_Title
 * gives the dialog title. A few groups depart from that pattern, so each key must be taken from
 * the table rather than built from its prefix.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.DefaultPermissionsPanel. */
public class DefaultPermissionsPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// The groups that depart from the pattern are these. Portfolio folders use
		// Portfolio_Folder_Button, Portfolio_Folder_label and Portfolio_Folder_Title. The workflow
		// groups use _Label and _Title. Poos_Button pairs with Poo_Permissions_Title, and
		// Projects_Button pairs with Project_Permissions_Title. Several labels contain an
		// apostrophe and no placeholder. If a placeholder is added and the text goes through
		// MessageFormat, the apostrophe must be doubled, because a single quote starts quoted text
		// there.
		return new Object[][] {
			{ "Default_Permissions", "Default Permissions" },
			{ "Document_Workflow_Button", "Document Workflow..." },
			{ "Document_Workflow_Label", "Default permissions for document workflows" },
			{ "Document_Workflow_Title", "Document Workflow Permissions" },
			{ "Fields_Button", "Fields..." },
			{ "Fields_Button_label", "Default permissions for fields" },
			{ "Fields_Permissions_Title", "Field Permissions" },
			{ "FormTab_Button", "Form Tabs..." },
			{ "FormTab_Button_label", "Default permissions for form tabs" },
			{ "FormTab_Permissions_Title", "Form Tab Permissions" },
			{ "Issue_Workflow_Button", "Issue Workflow..." },
			{ "Issue_Workflow_Label", "Default permissions for issue workflows" },
			{ "Issue_Workflow_Title", "Issue Workflow Permissions" },
			{ "OrgCost_Button", "Cost Items..." },
			{ "OrgCost_Button_label", "Default permissions for an organization's cost items" },
			{ "OrgCost_Permissions_Title", "Organization Cost Item Permissions" },
			{ "OrgDoc_Button", "Documents..." },
			{ "OrgDoc_Button_label", "Default permissions for an organization's documents" },
			{ "OrgDoc_Permissions_Title", "Organization Document Permissions" },
			{ "OrgIssue_Button", "Issues..." },
			{ "OrgIssue_Button_label", "Default permissions for an organization's issues" },
			{ "OrgIssue_Permissions_Title", "Organization Issue Permissions" },
			{ "OrgRes_Button", "Resources..." },
			{ "OrgRes_Button_label", "Default permissions for an organization's resources" },
			{ "OrgRes_Permissions_Title", "Organization Resource Permissions" },
			{ "OrgSetup_Button", "Setup..." },
			{ "OrgSetup_Button_label", "Default permissions for setting up organizations" },
			{ "OrgSetup_Permissions_Title", "Organization Setup Permissions" },
			{ "OrgUser_Button", "Users..." },
			{ "OrgUser_Button_label", "Default permissions for an organization's users" },
			{ "OrgUser_Permissions_Title", "Organization User Permissions" },
			{ "Organizations", "Organizations" },
			{ "PooWp_Button", "Special Version Tasks..." },
			{ "PooWp_Button_label", "Default permissions for tasks of special project versions" },
			{ "PooWp_Permissions_Title", "Special Version Task Permissions" },
			{ "Poo_Permissions_Title", "Special Version Permissions" },
			{ "Poos_Button", "Special Versions..." },
			{ "Poos_Button_label", "Default permissions for special project versions" },
			{ "Portfolio_Folder_Button", "Portfolio Folders..." },
			{ "Portfolio_Folder_Title", "Portfolio Folder Permissions" },
			{ "Portfolio_Folder_label", "Default permissions for portfolio folders" },
			{ "ProjWp_Button", "Tasks..." },
			{ "ProjWp_Button_label", "Default permissions for project tasks" },
			{ "ProjWp_Permissions_Title", "Task Permissions" },
			{ "Project_Permissions_Title", "Project Permissions" },
			{ "Projects_Button", "Projects..." },
			{ "Projects_Button_label", "Default permissions for projects" },
			{ "Report_Button", "Reports..." },
			{ "Report_Button_label", "Default permissions for reports" },
			{ "Report_Permissions_Title", "Report Permissions" },
			{ "Static_Report_Button", "Static Reports..." },
			{ "Static_Report_Button_label", "Default permissions for static reports" },
			{ "Static_Report_Permissions_Title", "Static Report Permissions" },
			{ "View_Def_Button", "View Definitions..." },
			{ "View_Def_Button_label", "Default permissions for view definitions" },
			{ "View_Def_Permissions_Title", "View Definition Permissions" },
		};
	}
}
