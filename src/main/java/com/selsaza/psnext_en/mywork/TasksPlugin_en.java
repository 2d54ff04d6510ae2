/*
 * Holds the English text for the tasks view: menu labels, progress messages, a save prompt and
 * tooltips. ListResourceBundle calls getContents on the first query and keeps the pairs in its own
 * map, so changing the array afterwards has no effect on a bundle already loaded. A key not found
 * here goes to the parent bundle, and if none has it the lookup fails with
 * MissingResourceException.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TasksPlugin.
 */
public class TasksPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Pairs such as Add_Assignment and Add_Assignment1 are distinct keys that share the same text.
     * Removing either one makes lookups of that exact key fall through to the parent bundle.
     */
    static final Object[][] contents = {
        { "Add_Assignment", "Add Assignment" },
        { "Add_Assignment1", "Add Assignment" },
        { "Add_an_existing_but", "Add an existing but" },
        { "Add_an_existing_but1", "Add an existing but" },
        { "Changing_the_date", "Changing the date" },
        { "Cleaning_up_assignment_tracking", "Cleaning up assignment tracking" },
        { "Collapse_All", "Collapse All" },
        { "Collapse_Tasks_spreadsheet", "Collapse Tasks spreadsheet" },
        { "Confirm_Save", "Confirm Save" },
        { "Discard_changes_", "Discard changes:" },
        { "Expand_All", "Expand All" },
        { "Expand_Tasks_spreadsheet_completely", "Expand Tasks spreadsheet completely" },
        { "Loading_task_manager_list_", "Loading task manager list..." },
        { "Manager_", "Manager:" },
        { "Processing_assignment_tracking", "Processing assignment tracking" },
        { "Processing_task_tracking_updates_", "Processing task tracking updates..." },
        { "Refresh_and_discard", "Refresh and discard" },
        { "Refreshing_this_view", "Refreshing this view" },
        { "Show_Task", "Show Task" },
        { "Show_Tasks", "Show Tasks" },
        { "Tasks", "Tasks" },
        { "savePrompt", "Save changes to the tasks?" },
        { "Tasks_Tip", "Tasks" },
        { "_Task", "Task" },
    };
}
