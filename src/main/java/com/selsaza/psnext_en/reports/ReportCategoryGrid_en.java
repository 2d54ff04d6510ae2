/*
 * Supplies English headers for two grid columns, one naming the report and one marking it as
 * reserved.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportCategoryGrid.
 */
public class ReportCategoryGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Report_NameColHeader", "Report" },
        { "Reserved_ColHeader", "Reserved" },
    };
}
