/*
 * Supplies three English Gantt strings; Gantt and Gantt1 are distinct keys with the same text, so
 * each must be edited on its own.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.TaskGanttAction.
 */
public class TaskGanttAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Gantt", "Gantt" },
        { "Gantt1", "Gantt" },
        { "Show_the_gantt", "Show the gantt" },
    };
}
