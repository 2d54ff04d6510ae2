/*
 * Holds the single English progress text "Updating timesheet status" for the status processor; it
 * has no placeholder to fill.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetStatusProcessor.
 */
public class TimesheetStatusProcessor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Updating_timesheet_status", "Updating timesheet status" },
    };
}
