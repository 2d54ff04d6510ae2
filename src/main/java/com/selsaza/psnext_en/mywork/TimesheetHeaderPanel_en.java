/*
 * Gives the header panel its English "Details", "Hours" and "Tasks" labels; unlike
 * TimesheetHeaderGrid_en, the last key here is the plural "Tasks".
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetHeaderPanel.
 */
public class TimesheetHeaderPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Details", "Details" },
        { "Hours", "Hours" },
        { "Tasks", "Tasks" },
    };
}
