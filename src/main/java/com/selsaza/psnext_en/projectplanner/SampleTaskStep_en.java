/*
 * Holds one English label; lookups for TaskStepName return it, and any other key falls through to
 * the parent bundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SampleTaskStep.
 */
public class SampleTaskStep_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "TaskStepName", "Task Step" },
    };
}
