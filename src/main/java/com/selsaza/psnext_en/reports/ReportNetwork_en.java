/*
 * Maps the keys used by the ReportNetwork code to English text as a ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportNetwork.
 */
public class ReportNetwork_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "_Custom_" resolves here independently of the same key in other bundles.
     */
    static final Object[][] contents = {
        { "Network", "Network" },
        { "_Custom_", "Custom" },
    };
}
