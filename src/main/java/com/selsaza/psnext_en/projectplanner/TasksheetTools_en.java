/*
 * Supplies English progress texts for loading task and assignment inputs, read through getContents
 * by ResourceBundle lookups.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TasksheetTools.
 */
public class TasksheetTools_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Neither value has a placeholder, so each can be shown directly.
     */
    static final Object[][] contents = {
        { "Loading_assignment_inputs_", "Loading assignment inputs" },
        { "Loading_task_inputs_", "Loading task inputs" },
    };
}
