/*
 * Holds English messages for naming a new report, one for a duplicate name and one for an empty
 * name, plus two radio button captions.
 */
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

    /**
     * Every value is plain text with no placeholders.
     */
    static final Object[][] contents = {
        { "DupeNameMsg", "A report with this name already exists." },
        { "EmptyNameMsg", "Please enter a name for the report." },
        { "StartEmptyRadioButton", "Start Empty Radio" },
        { "UseBaseRadioButton", "Use Base Radio" },
    };
}
