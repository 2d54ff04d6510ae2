/*
 * Supplies English confirmation and refusal messages about deleting assignments, served by key
 * through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.AssignmentGrid.
 */
public class AssignmentGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * HasActMsg and HasBaseMsg end in a question, so they read as confirmation prompts, while the
     * NoRight keys hold plain statements. Keys must match callers exactly.
     */
    static final Object[][] contents = {
        { "HasActMsg", "This assignment has actuals. Delete it anyway?" },
        { "HasBaseMsg", "This assignment has baseline values. Delete it anyway?" },
        { "NoRightDelActMsg", "You do not have the right to delete assignments that have actuals." },
        { "NoRightDelBaseMsg", "You do not have the right to delete assignments that have baseline values." },
    };
}
