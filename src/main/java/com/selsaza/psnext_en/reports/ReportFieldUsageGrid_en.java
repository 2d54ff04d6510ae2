/*
 * Maps the keys used by the ReportFieldUsageGrid code to English text as a ListResourceBundle,
 * chosen for an English locale.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportFieldUsageGrid.
 */
public class ReportFieldUsageGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The three keys ending in "Col" resolve to single words. The keys ending in "Format" hold
     * plain text with no placeholders, so formatting them with arguments leaves the text
     * unchanged.
     */
    static final Object[][] contents = {
        { "DatasetNameCol", "Dataset" },
        { "FieldNeedFormat", "Field Need Format" },
        { "FieldUsageCol", "Field Usage" },
        { "FieldUsageFormat", "Field Usage Format" },
        { "ReportNameCol", "Report" },
        { "ShortFieldUsageFormat", "Short Field Usage Format" },
    };
}
