/*
 * Holds two English progress messages, each with a {0} for the caller to fill, so a value of 2 in
 * the packing message gives "Packing timesheet 2 of".
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetObject.
 */
public class TimesheetObject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Packing_timesheet_0_of", "Packing timesheet {0} of" },
        { "Updating_timesheet_0_of", "Updating timesheet {0} of" },
    };
}
