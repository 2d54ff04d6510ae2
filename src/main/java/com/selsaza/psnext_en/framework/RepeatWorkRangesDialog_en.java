/*
 * Provides English labels and an error message for the dialog that repeats work ranges.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.RepeatWorkRangesDialog.
 */
public class RepeatWorkRangesDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys end in an underscore where a trailing label mark was stripped from the key, but the
     * values carry no colon.
     */
    static final Object[][] contents = {
        { "End_Date_", "End Date" },
        { "Invalid_end_date", "Invalid end date" },
        { "Repeat_every_", "Repeat every" },
        { "Repeate_Work_Ranges", "Repeate Work Ranges" },
        { "Start_Date_", "Start Date" },
    };
}
