/*
 * Maps the two keys used by the ReportFieldListProvider code to English text as a
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportFieldListProvider.
 */
public class ReportFieldListProvider_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Any key other than these two is missing from this bundle, and getString falls back to a
     * parent bundle or throws MissingResourceException.
     */
    static final Object[][] contents = {
        { "Specials", "Specials" },
        { "Time_Distribution_Label", "Time Distribution" },
    };
}
