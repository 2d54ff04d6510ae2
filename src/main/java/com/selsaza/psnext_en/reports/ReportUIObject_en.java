/*
 * Maps the keys used by the ReportUIObject code to English text as a ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportUIObject.
 */
public class ReportUIObject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Both values are plain text, and any other key misses in this bundle.
     */
    static final Object[][] contents = {
        { "Problems_executing_the_command", "Problems executing the command" },
        { "Report_Object_Condition", "Report Object Condition" },
    };
}
