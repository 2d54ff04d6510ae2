/*
 * Maps the summarize level dialog's title, buttons and level box key to English text for
 * ResourceBundle lookups.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SummarizeLevelDialog.
 */
public class SummarizeLevelDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The value "Cb Level" keeps the spelling of its key; lookups return it exactly as written.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "OK", "OK" },
        { "Summarize_at_Level", "Summarize at Level" },
        { "cbLevel", "Cb Level" },
    };
}
