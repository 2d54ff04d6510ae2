/*
 * Supplies English labels and error texts for a dialog that renumbers tasks from a start number by
 * an increment, served through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.RenumberTasksDialog.
 */
public class RenumberTasksDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Bad_start_number_ and dlgBadStartNumber are distinct keys with different texts.
     */
    static final Object[][] contents = {
        { "Bad_increment_number_", "Bad increment number" },
        { "Bad_start_number_", "Bad start number" },
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "Increment_by_", "Increment by" },
        { "OK", "OK" },
        { "Renumber_Tasks", "Renumber Tasks" },
        { "Start_number_", "Start number" },
        { "dlgBadIncrNumber", "Dlg Bad Incr Number" },
        { "dlgBadStartNumber", "Dlg Bad Start Number" },
    };
}
