/*
 * Maps seven timesheet slot status keys to English names, listed from "None" through "Locked". The
 * list order does not affect lookup, because ListResourceBundle stores the pairs in a map.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetSlot.
 */
public class TimesheetSlot_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "None", "None" },
        { "Working", "Working" },
        { "Rework", "Rework" },
        { "Submitted", "Submitted" },
        { "Reviewed", "Reviewed" },
        { "Approved", "Approved" },
        { "Locked", "Locked" },
    };
}
