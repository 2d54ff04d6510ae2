/*
 * Gives the English menu label and description for toggling visibility of tasks that are not
 * summarized, keyed for ListResourceBundle lookup.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.ToggleShowNonSummarizedAction.
 */
public class ToggleShowNonSummarizedAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "ToggleShowNonSummDesc", "Show or hide the tasks that are not summarized" },
        { "ToggleShowNonSummMnu", "Show Non-Summarized" },
    };
}
