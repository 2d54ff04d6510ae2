/*
 * Maps three keys to English task template labels for ListResourceBundle, which loads them into
 * its own lookup table on first use.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.TaskTemplateAction.
 */
public class TaskTemplateAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Show_the_task_template", "Show the task template" },
        { "Task_Template", "Task Template" },
        { "TaskTemplateBtn", "Task Template" },
    };
}
