/*
 * Maps the keys used by the ReportOutline code to English text as a ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportOutline.
 */
public class ReportOutline_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Both values are single words with no placeholders.
     */
    static final Object[][] contents = {
        { "Outline", "Outline" },
        { "_Custom_", "Custom" },
    };
}
