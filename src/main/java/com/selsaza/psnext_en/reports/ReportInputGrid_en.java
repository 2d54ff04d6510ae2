/*
 * Maps the single key used by the ReportInputGrid code to English text as a ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportInputGrid.
 */
public class ReportInputGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * This is the only entry, so every other key misses in this bundle.
     */
    static final Object[][] contents = {
        { "InputGridDescription", "Input Grid Description" },
    };
}
