/*
 * Gives the English "Start:" and "End:" labels for the timesheet date control; each key ends in an
 * underscore where its text ends in a colon.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetDateControl.
 */
public class TimesheetDateControl_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "End_", "End:" },
        { "Start_", "Start:" },
    };
}
