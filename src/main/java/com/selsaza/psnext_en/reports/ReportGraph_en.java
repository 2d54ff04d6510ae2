/*
 * Maps the one key used by the ReportGraph code to English text as a ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportGraph.
 */
public class ReportGraph_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * This is the only key, so any other lookup in this bundle goes to a parent bundle or fails.
     */
    static final Object[][] contents = {
        { "Chart_library_not_found_Charts", "Chart library not found Charts" },
    };
}
