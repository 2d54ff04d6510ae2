/*
 * Supplies English filter labels, prompts and button text for ResourceBundle lookup from a static
 * table shared by all instances.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.AddTaskDlg.
 */
public class AddTaskDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        // Hands back the shared array; ListResourceBundle copies its pairs into a map on first
        // lookup, so later edits to the array do not reach an already loaded bundle.
        return contents;
    }

    static final Object[][] contents = {
        { "Allow_selection_of", "Allow selection of" },
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "ID_contains_", "ID contains:" },
        { "Name_contains_", "Name contains:" },
        { "OK", "OK" },
        { "Project_filter_", "Project filter:" },
        { "Select_assignment", "Select assignment" },
        { "Select_managed_task_s_to", "Select managed task s to" },
        { "Show_only_tasks_scheduled", "Show only tasks scheduled" },
        { "Task_filter_", "Task filter:" },
    };
}
