/*
 * English description and menu label for the Gantt override command, served by key from the table
 * that getContents returns.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.GanttOverrideAction.
 */
public class GanttOverrideAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "GanttOverrideDes", "Gantt Override Des" },
        { "GanttOverrideMnu", "Gantt Override" },
    };
}
