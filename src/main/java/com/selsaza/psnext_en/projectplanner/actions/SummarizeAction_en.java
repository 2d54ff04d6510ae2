/*
 * Supplies two English strings for summarizing selected tasks, looked up by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.SummarizeAction.
 */
public class SummarizeAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are matched exactly, so Summarize_ctrl= must keep its trailing equals sign.
     */
    static final Object[][] contents = {
        { "Summarize1", "Summarize the selected tasks" },
        { "Summarize_ctrl=", "Summarize" },
    };
}
