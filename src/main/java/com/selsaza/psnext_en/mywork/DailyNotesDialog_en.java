/*
 * Holds four English dialog strings for ResourceBundle lookup.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.DailyNotesDialog.
 */
public class DailyNotesDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * A key missing from this table is looked up in the parent bundle, else
     * MissingResourceException is thrown.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Daily_Notes", "Daily Notes" },
        { "Help", "Help" },
        { "OK", "OK" },
    };
}
