package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.AssignDialog.
 */
public class AssignDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "AllSkillsBtn", "All Skills" },
        { "AllTasksLabel", "All Tasks Label" },
        { "AssignBtn", "Assign" },
        { "AssignDlg", "Assign" },
        { "AssignHelpBtn", "Assign Help" },
        { "AssignRemoveBtn", "Assign Remove" },
        { "AssignReplaceBtn", "Assign Replace" },
        { "ClassificationsTab", "Classifications Tab" },
        { "CloseBtn", "Close" },
        { "CostItemsTab", "Cost Items Tab" },
        { "CostNotActiveOrNonOrgMsg", "Cost Not Active Or Non Org" },
        { "Data_format_error_", "Data format error" },
        { "DuringAssignBox", "During Assign Box" },
        { "DuringRemovalBox", "During Removal Box" },
        { "HasActMsg", "Has Act" },
        { "HasBaseMsg", "Has Base" },
        { "HasCommitsFld", "Has Commits" },
        { "IgnoreSkillsBtn", "Ignore Skills" },
        { "NoRightToDelActMsg", "No Right To Del Act" },
        { "NoRightToDelBaseMsg", "No Right To Del Base" },
        { "NoSameCostMsg", "No Same Cost" },
        { "NoSameResMsg", "No Same Resource" },
        { "OneSkillBtn", "One Skill" },
        { "OrgNotInPerfOrgErr", "Org Not In Perf Org Err" },
        { "RateFld", "Rate" },
        { "RateLbl", "Rate" },
        { "ReplaceBtn", "Replace" },
        { "ReplaceCloseBtn", "Replace Close" },
        { "ReplaceDlg", "Replace" },
        { "ReplaceHelpBtn", "Replace Help" },
        { "ResNotActiveOrNonOrgMsg", "Resource Not Active Or Non Org" },
        { "ResourcesTab", "Resources Tab" },
        { "SelectedTasksLabel", "Selected Tasks Label" },
        { "SubsetTasksLabel", "Subset Tasks Label" },
        { "ToReplaceLabel", "To Replace Label" },
    };
}
