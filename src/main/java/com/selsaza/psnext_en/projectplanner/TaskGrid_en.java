/*
 * Supplies the English messages and labels of the task grid, covering deletion checks, template
 * insertion and sort actions. ListResourceBundle reads the pairs from getContents once and answers
 * getString calls by key; the sort entries with {0} are MessageFormat patterns filled by the
 * caller.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TaskGrid.
 */
public class TaskGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The sort patterns take one argument: MessageFormat.format("Sort by {0}", "Name") gives "Sort
     * by Name"; read with getString alone, the braces remain. QueryDelPublishedTasks is the only
     * question here; the other messages have no placeholder.
     */
    static final Object[][] contents = {
        { "CannotDelPublishedTasks", "Cannot Del Published Tasks" },
        { "CutAcrossProjectsMsg", "Cut Across Projects" },
        { "NoRightToDelActMsg", "No Right To Del Act" },
        { "NoRightToDelBaseMsg", "No Right To Del Base" },
        { "OpenTemplateDlg", "Open Template" },
        { "QueryDelActItems", "Query Del Act Items" },
        { "QueryDelBaseItems", "Query Del Base Items" },
        { "QueryDelPublishedTasks", "Some of the selected tasks have been published. Delete them anyway?" },
        { "SimpleName", "Insert Template" },
        { "TaskNotAllowedDelMsg", "Task Not Allowed Del" },
        { "UseCloseToDeleteMsg", "Use Close To Delete" },
        { "projRefField", "Project" },
        { "targetProjRefField", "Target Project Ref Field" },
        { "Re_sort", "Re-sort" },
        { "Sort_by_", "Sort by {0}" },
        { "Also_sort_by_", "Also sort by {0}" },
        { "Stop_sorting_by_", "Stop sorting by {0}" },
        { "Change_sort_direction", "Change sort direction" },
    };
}
