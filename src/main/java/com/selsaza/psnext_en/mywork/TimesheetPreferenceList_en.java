/*
 * Gives three English labels for the timesheet preference list; "Timesheet" and "Timesheet1" are
 * separate keys with the same text.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetPreferenceList.
 */
public class TimesheetPreferenceList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Item", "Item" },
        { "Timesheet", "Timesheet" },
        { "Timesheet1", "Timesheet" },
    };
}
