/*
 * Provides the single English menu label "Find" for the timesheet grid, under the key
 * "FindTextMnu".
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetGrid.
 */
public class TimesheetGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "FindTextMnu", "Find" },
    };
}
