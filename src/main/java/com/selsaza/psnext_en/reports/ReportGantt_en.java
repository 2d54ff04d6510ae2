/*
 * Maps the keys used by the ReportGantt code to English text as a ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportGantt.
 */
public class ReportGantt_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "_Custom_1" refers to argument index 1, the second argument. MessageFormat with the
     * arguments ("a", "B") gives "Custom B", and with only one argument the text keeps "{1}".
     */
    static final Object[][] contents = {
        { "GANTT", "GANTT" },
        { "_Custom_", "Custom" },
        { "_Custom_1", "Custom {1}" },
    };
}
