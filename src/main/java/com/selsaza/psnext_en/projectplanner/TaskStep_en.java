/*
 * Maps the task step field keys and the step name key to English text, read by ListResourceBundle
 * through getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TaskStep.
 */
public class TaskStep_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are matched exactly by case, so TaskRefFld and taskRefFld would be different lookups.
     */
    static final Object[][] contents = {
        { "FinishFld", "Finish" },
        { "NameFld", "Name" },
        { "StartedFld", "Started" },
        { "TaskRefFld", "Task Ref" },
        { "TaskStepNameTxt", "Task Step" },
    };
}
