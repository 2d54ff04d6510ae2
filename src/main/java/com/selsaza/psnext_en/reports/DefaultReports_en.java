/*
 * Supplies two English strings, a none-report text and a title label, for default reports via
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.DefaultReports.
 */
public class DefaultReports_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "NoneReportText", "None Report" },
        { "_Title_", "Title" },
    };
}
