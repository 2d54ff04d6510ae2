/*
 * Supplies four English labels for a task utilization view, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.TaskDistrViewAction.
 */
public class TaskDistrViewAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Three keys share the value Task Utilization; each is looked up separately, so changing one
     * leaves the others as they are.
     */
    static final Object[][] contents = {
        { "TaskDistrViewBtn", "Task Utilization" },
        { "TaskDistrViewDesc", "Show the task utilization view" },
        { "TaskDistrViewMnu", "Task Utilization" },
        { "TaskUtilBtnLbl", "Task Utilization" },
    };
}
