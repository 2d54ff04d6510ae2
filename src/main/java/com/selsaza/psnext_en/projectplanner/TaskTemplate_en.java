/*
 * Holds one English label under Task_Template; any other key is answered by the parent bundle or
 * raises MissingResourceException.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TaskTemplate.
 */
public class TaskTemplate_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Task_Template", "Task Template" },
    };
}
