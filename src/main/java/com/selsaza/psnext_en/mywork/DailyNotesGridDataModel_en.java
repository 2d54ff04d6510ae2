/*
 * Maps three keys to English labels for ResourceBundle lookup, read from a static table that every
 * instance returns unchanged.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.DailyNotesGridDataModel.
 */
public class DailyNotesGridDataModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Actual_Hours", "Actual Hours" },
        { "Date", "Date" },
        { "Notes", "Notes" },
    };
}
