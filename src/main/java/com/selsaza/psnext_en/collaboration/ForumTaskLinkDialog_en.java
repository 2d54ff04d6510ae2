/*
 * Holds English texts for a dialog that links an item to a task: the title, prompt and buttons,
 * and the warning shown when no task is selected.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumTaskLinkDialog.
 */
public class ForumTaskLinkDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "Link_to_Task", "Link to Task" },
        { "No_Task_Selected", "No Task Selected" },
        { "OK", "OK" },
        { "Please_select_the", "Please select the task to link to." },
        { "Select_a_task_to_link", "Select a task to link" },
    };
}
