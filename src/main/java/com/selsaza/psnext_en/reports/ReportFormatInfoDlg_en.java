/*
 * Maps the keys used by the ReportFormatInfoDlg code to English text as a ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportFormatInfoDlg.
 */
public class ReportFormatInfoDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are case-sensitive, so "OK" is found here but "Ok" is not.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Format_Edit_Dialog", "Format Edit Dialog" },
        { "Help", "Help" },
        { "OK", "OK" },
    };
}
