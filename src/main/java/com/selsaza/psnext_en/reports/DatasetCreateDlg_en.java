/*
 * Provides English labels for a dataset creation dialog: report scope choices, a field limit
 * option and the dialog buttons, as seven key/value pairs.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.DatasetCreateDlg.
 */
public class DatasetCreateDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "All_reports", "All reports" },
        { "Cancel", "Cancel" },
        { "Fields_per_data_set", "Fields per data set" },
        { "No_field_limit", "No field limit" },
        { "OK", "OK" },
        { "Selected_reports", "Selected reports" },
        { "Title", "Title" },
    };
}
