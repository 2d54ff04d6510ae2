/*
 * Maps the keys used by the ReportInputGridEditDialog code to English text as a
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportInputGridEditDialog.
 */
public class ReportInputGridEditDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * All values are fixed labels. "OK" and "Cancel" must be requested with exactly this case to
     * be found.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Columns", "Columns" },
        { "DistributedFieldsTab", "Distributed Fields" },
        { "Edit_Spreadsheet_Properties", "Edit Spreadsheet Properties" },
        { "Help", "Help" },
        { "Loop", "Loop" },
        { "OK", "OK" },
    };
}
