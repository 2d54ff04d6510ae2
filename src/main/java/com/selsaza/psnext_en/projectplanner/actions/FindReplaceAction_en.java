/*
 * English description and menu label for finding and replacing text in tasks, returned as a
 * key-value table to ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.FindReplaceAction.
 */
public class FindReplaceAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "FindReplaceDesc", "Find and replace text in the tasks" },
        { "FindReplaceMnu", "Find Replace" },
    };
}
