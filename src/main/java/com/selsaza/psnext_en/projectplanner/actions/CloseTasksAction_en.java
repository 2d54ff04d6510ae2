/*
 * English description and menu label for closing the selected tasks, served by key from the table
 * getContents returns.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.CloseTasksAction.
 */
public class CloseTasksAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "CloseTasksDesc", "Close the selected tasks" },
        { "CloseTasksMnu", "Close Tasks" },
    };
}
