/*
 * Holds one English label; ResourceBundle lookups for TaskLinkName return it, and other keys fall
 * through to the parent bundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SampleTaskLink.
 */
public class SampleTaskLink_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "TaskLinkName", "Task Link" },
    };
}
