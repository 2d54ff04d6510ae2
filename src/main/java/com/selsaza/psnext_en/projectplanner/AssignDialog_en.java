/*
 * Holds the English text of an assign dialog as key/value pairs for Java's resource-bundle lookup.
 * ResourceBundle.getBundle picks this class for English locales by its "_en" suffix, and
 * ListResourceBundle builds its lookup map from the table the first time a key is requested.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.AssignDialog.
 */
public class AssignDialog_en extends ListResourceBundle
{
    /**
     * This is the one override ListResourceBundle requires, and every getString or getObject call
     * on this bundle is answered from the pairs returned here.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is a {key, text} pair, and keys match exactly and case-sensitively. A null in any
     * row makes map building throw NullPointerException. A key absent here falls back to a parent
     * bundle, then throws MissingResourceException. Row order does not matter.
     */
    static final Object[][] contents = {
        { "AllSkillsBtn", "All Skills" },
        { "AllTasksLabel", "Assigned to all selected tasks" },
        { "AssignBtn", "Assign" },
        { "AssignDlg", "Assign" },
        { "AssignHelpBtn", "Help" },
        { "AssignRemoveBtn", "Remove" },
        { "AssignReplaceBtn", "Replace..." },
        { "ClassificationsTab", "Classifications" },
        { "CloseBtn", "Close" },
        { "CostItemsTab", "Cost Items" },
        { "CostNotActiveOrNonOrgMsg", "Some cost items are not active or do not belong to the tasks' performing organizations; they were not assigned." },
        { "Data_format_error_", "Data format error" },
        { "DuringAssignBox", "During assign" },
        { "DuringRemovalBox", "During removal" },
        { "HasActMsg", "Has Act" },
        { "HasBaseMsg", "Has Base" },
        { "HasCommitsFld", "Has Commits" },
        { "IgnoreSkillsBtn", "Ignore Skills" },
        { "NoRightToDelActMsg", "No Right To Del Act" },
        { "NoRightToDelBaseMsg", "No Right To Del Base" },
        { "NoSameCostMsg", "No Same Cost" },
        { "NoSameResMsg", "No Same Resource" },
        { "OneSkillBtn", "One Skill" },
        { "OrgNotInPerfOrgErr", "The organization is not one of the tasks' performing organizations; those tasks were not assigned." },
        { "RateFld", "Rate" },
        { "RateLbl", "Rate" },
        { "ReplaceBtn", "Replace" },
        { "ReplaceCloseBtn", "Close" },
        { "ReplaceDlg", "Replace" },
        { "ReplaceHelpBtn", "Help" },
        { "ResNotActiveOrNonOrgMsg", "Some resources are not active or do not belong to the tasks' performing organizations; they were not assigned." },
        { "ResourcesTab", "Resources" },
        { "SelectedTasksLabel", "Selected tasks" },
        { "SubsetTasksLabel", "Assigned to some selected tasks" },
        { "ToReplaceLabel", "To replace" },
    };
}
