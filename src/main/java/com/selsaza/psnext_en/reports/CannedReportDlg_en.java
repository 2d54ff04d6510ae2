/*
 * Provides the English text for a canned report dialog: buttons, data category names such as
 * projects, resources, skills and organizations, portfolio filter and folder labels, permission
 * and project version prompts, and error and confirmation fragments. ListResourceBundle loads the
 * static pairs into a map, and each lookup then matches the key exactly.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.CannedReportDlg.
 */
public class CannedReportDlg_en extends ListResourceBundle
{
    /**
     * Hands back the static array; ListResourceBundle throws NullPointerException while loading if
     * any key or value in it is null.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Many values repeat under separate keys: Cost_Items, Cost_Items1 and Cost_Items_ all give
     * Cost Items, and Projects, Projects1 and Projects_ all give Projects; each key resolves on
     * its own, so retitling one leaves the rest unchanged. Keys beginning with an underscore, such
     * as _Multiple_Reports_, are ordinary keys and must be spelled that way by callers.
     * FolderButton_ and PFilters_ keep a trailing ellipsis in their values, unlike their shorter
     * siblings.
     */
    static final Object[][] contents = {
        { "Access_", "Access" },
        { "All_Projects1", "All Projects" },
        { "Cancel", "Cancel" },
        { "Choose_which_project_versions", "Choose which project versions" },
        { "Close", "Close" },
        { "Cost_Items", "Cost Items" },
        { "Cost_Items1", "Cost Items" },
        { "Cost_Items_", "Cost Items" },
        { "Data_", "Data" },
        { "Display_Name_", "Display name:" },
        { "Edit_Canned_Report", "Edit Canned Report" },
        { "Edit_Report_Context", "Edit Report Context" },
        { "Favorite_", "Favorite" },
        { "Favorites_properties", "Favorites properties" },
        { "FolderButton_", "Folder..." },
        { "Folder_", "Folder" },
        { "GlobalData", "Global Data" },
        { "Help", "Help" },
        { "Job_Classes", "Job Classes" },
        { "Job_Classes_", "Job Classes" },
        { "Job_Classifications", "Job Classifications" },
        { "Labor_Resources", "Labor Resources" },
        { "Multiple_", "Multiple" },
        { "OK", "OK" },
        { "Organizations", "Organizations" },
        { "Organizations1", "Organizations" },
        { "Orgs_", "Orgs" },
        { "PFilters", "Portfolio Filters" },
        { "PFilters_", "Portfolio Filters..." },
        { "PFolders", "Portfolio Folders" },
        { "PFolders_", "Portfolio Folders..." },
        { "Portfolios2", "Portfolios" },
        { "Process_all_descendents_also", "Process all descendents also" },
        { "Project_Status_", "Project Status" },
        { "Project_Status_1", "Project Status" },
        { "Project_Version_", "Project Version" },
        { "Project_Version_selection", "Project Version selection" },
        { "Projects", "Projects" },
        { "Projects1", "Projects" },
        { "Projects_", "Projects" },
        { "Report_", "Report" },
        { "Reports", "Reports" },
        { "Res_Status_", "Res Status" },
        { "Resources", "Resources" },
        { "Resources_", "Resources" },
        { "Select_folder", "Select folder" },
        { "Skills1", "Skills" },
        { "Skills2", "Skills" },
        { "Skills_", "Skills" },
        { "Users", "Users" },
        { "Users_", "Users" },
        { "Viewing_permissions", "Viewing permissions" },
        { "Workpackages", "Workpackages" },
        { "You_have_chosen_to_define", "You have chosen to define" },
        { "You_must_choose_a_name_for", "You must choose a name for" },
        { "_Base_report_could_not_be", "Base report could not be" },
        { "_Ignore_this_filter_when_the", "Ignore this filter when the report is opened" },
        { "_Item_has_unresolved_references", "Item has unresolved references" },
        { "_Multiple_Reports_", "Multiple Reports" },
        { "_Set_this_filter_when_the", "Set this filter when the report is opened" },
        { "_includes_descendents_", "Includes descendents" },
        { "bProjVersion", "B Proj Version" },
        { "cbReport", "Cb Report" },
    };
}
