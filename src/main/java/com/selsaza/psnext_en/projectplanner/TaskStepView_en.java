/*
 * Holds one English label under Steps; other keys fall through to the parent bundle or raise
 * MissingResourceException.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TaskStepView.
 */
public class TaskStepView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Steps", "Steps" },
    };
}
