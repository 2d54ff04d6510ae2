/*
 * Supplies English labels for the task utilization view, its page setup and toolbars, as pairs
 * that ListResourceBundle reads from getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TaskDistrView.
 */
public class TaskDistrView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * TaskDistrPageSetupName and TaskDistrPreflistName both yield "Task Utilization"; keys must be
     * unique, but values may repeat.
     */
    static final Object[][] contents = {
        { "Page_Setup", "Page Setup" },
        { "ReqLockedMsg", "Req Locked" },
        { "Request", "Request" },
        { "TaskDistrPageSetupName", "Task Utilization" },
        { "TaskDistrPreflistName", "Task Utilization" },
        { "Tasksheet", "Tasksheet" },
        { "Timesheet", "Timesheet" },
        { "Toolbars", "Toolbars" },
    };
}
