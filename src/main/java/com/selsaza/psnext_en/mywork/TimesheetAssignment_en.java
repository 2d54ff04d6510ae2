/*
 * Holds one English progress message whose {0} is left for the caller, so a value of 3 reads
 * "Updating timesheet 3 of".
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetAssignment.
 */
public class TimesheetAssignment_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Updating_timesheet_0_of", "Updating timesheet {0} of" },
    };
}
