/*
 * Gives three English header labels for the timesheet header grid; any key other than "Details",
 * "Hours" and "Task" falls through to the parent bundle.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetHeaderGrid.
 */
public class TimesheetHeaderGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Details", "Details" },
        { "Hours", "Hours" },
        { "Task", "Task" },
    };
}
