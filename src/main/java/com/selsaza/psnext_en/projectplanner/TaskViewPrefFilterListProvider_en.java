/*
 * Holds one English label under the key Task; lookups of other keys pass to the parent bundle or
 * raise MissingResourceException.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TaskViewPrefFilterListProvider.
 */
public class TaskViewPrefFilterListProvider_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Task", "Task" },
    };
}
