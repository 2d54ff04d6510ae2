/*
 * Holds three English MessageFormat patterns for report list progress; Retrieving_report_0_of_1_
 * with 2 and 7 gives Retrieving report 2 of 7.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.MasterReportList.
 */
public class MasterReportList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Report_Name_0_", "Report Name {0}" },
        { "Retrieving_report_0_of_1_", "Retrieving report {0} of {1}" },
        { "Updating_report_0_of_1_", "Updating report {0} of {1}" },
    };
}
