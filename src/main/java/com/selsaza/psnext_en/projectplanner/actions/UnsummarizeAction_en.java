/*
 * Supplies the English label and description for unsummarizing selected tasks through key lookup
 * in ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.UnsummarizeAction.
 */
public class UnsummarizeAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Unsummarize", "Unsummarize" },
        { "Unsummarize1", "Unsummarize the selected tasks" },
    };
}
