/*
 * Maps the keys used by the ReportGrid code to English text as a ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportGrid.
 */
public class ReportGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "Launch_0_" takes one argument at index 0. Formatting it with MessageFormat and "Budget"
     * gives "Launch Budget".
     */
    static final Object[][] contents = {
        { "Failed_to_process_all_report", "Failed to process all report" },
        { "Launch_0_", "Launch {0}" },
    };
}
