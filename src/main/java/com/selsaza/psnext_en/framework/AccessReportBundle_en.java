/*
 * Holds the short name &Enable Category and its description for the report category access right.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessReportBundle.
 */
public class AccessReportBundle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Enable_Category", "&Enable Category" },
        { "Category_is_shown_in_Report", "Category is shown in Report" },
    };
}
