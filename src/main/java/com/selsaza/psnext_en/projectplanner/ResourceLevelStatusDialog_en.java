/*
 * Holds English labels for a leveling progress dialog: its title, the current task and date, the
 * tasks remaining and a Cancel button.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ResourceLevelStatusDialog.
 */
public class ResourceLevelStatusDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * None of these texts has {n} slots, so each can be shown exactly as stored.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "End_Date", "End Date" },
        { "Leveling_Date", "Leveling Date" },
        { "Leveling_Task", "Leveling Task" },
        { "Leveling_tasks_", "Leveling tasks" },
        { "Resource_Leveling_Status", "Resource Leveling Status" },
        { "Tasks_Remaining", "Tasks Remaining" },
    };
}
