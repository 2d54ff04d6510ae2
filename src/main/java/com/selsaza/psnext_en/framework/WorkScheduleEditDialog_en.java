/*
 * English labels and button texts for a dialog that edits or inspects a calendar, given to
 * ListResourceBundle as key/text pairs.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.WorkScheduleEditDialog.
 */
public class WorkScheduleEditDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "Edit_Calendar", "Edit Calendar" },
        { "Help", "Help" },
        { "Inspect_Calendar", "Inspect Calendar" },
        { "OK", "OK" },
        { "_Last_Modified_0_", "Last Modified {0}" },
    };
}
