/*
 * Supplies three English field labels for a timesheet status display, and each value ends with a
 * colon.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetStatus.
 */
public class TimesheetStatus_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "ResId_", "Res Id:" },
        { "_Date_", "Date:" },
        { "_Status_", "Status:" },
    };
}
