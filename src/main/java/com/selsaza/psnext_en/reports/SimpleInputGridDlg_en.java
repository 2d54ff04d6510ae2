/*
 * English button and title text for a data-editing grid dialog.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.SimpleInputGridDlg.
 */
public class SimpleInputGridDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * ListResourceBundle throws NullPointerException when it loads a null key or value, so each
     * added entry needs both parts non-null.
     */
    static final Object[][] contents = {
        { "", "" },
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "Delete_Tip", "Delete" },
        { "Edit_data", "Edit data" },
        { "Help", "Help" },
    };
}
