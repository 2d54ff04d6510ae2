/*
 * Maps the keys used by the ReportMatrix code to English text as a ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportMatrix.
 */
public class ReportMatrix_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "UNKNOWN_FIELD" and "_Yes_" are matched exactly, underscores included. All values are plain
     * text with no placeholders.
     */
    static final Object[][] contents = {
        { "Matrix_Report_filter", "Matrix Report filter" },
        { "Report_Matrix_Block", "Report Matrix Block" },
        { "TotalsLabel", "Totals" },
        { "UNKNOWN_FIELD", "UNKNOWN FIELD" },
        { "_Yes_", "Yes" },
    };
}
