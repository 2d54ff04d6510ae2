package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.NewReportDialog.
 */
public class NewReportDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "DupeNameMsg", "Dupe Name" },
        { "EmptyNameMsg", "Empty Name" },
        { "StartEmptyRadioButton", "Start Empty Radio" },
        { "UseBaseRadioButton", "Use Base Radio" },
    };
}
