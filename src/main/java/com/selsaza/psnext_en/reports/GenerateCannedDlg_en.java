/*
 * Supplies English text for a report pregeneration dialog: buttons, flat or hierarchical view
 * choices, column headings and a NEVER value.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.GenerateCannedDlg.
 */
public class GenerateCannedDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Values are plain text with no placeholders, so they can be shown without MessageFormat.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Choose_one_or_more_report", "Choose one or more report" },
        { "Close", "Close" },
        { "Flat", "Flat" },
        { "Folder", "Folder" },
        { "Help", "Help" },
        { "Hierarchical", "Hierarchical" },
        { "Last_Generated", "Last Generated" },
        { "NEVER", "NEVER" },
        { "Name", "Name" },
        { "OK", "OK" },
        { "Pregenerate_Reports", "Pregenerate Reports" },
    };
}
