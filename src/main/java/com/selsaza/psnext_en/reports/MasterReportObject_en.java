/*
 * Supplies two English messages about a locked report and report validation errors; the same keys
 * with the same values also appear in the MasterReport bundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.MasterReportObject.
 */
public class MasterReportObject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Report_is_currently_locked", "Report is currently locked" },
        { "Report_validation_Errors", "Report validation Errors" },
    };
}
