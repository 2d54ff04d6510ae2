/*
 * Provides English labels for the options used when importing a report configuration file: how
 * duplicate reports are handled and how the reserved flag is set.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportCFGOptionsDlg.
 */
public class ReportCFGOptionsDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Some values, such as Keep the Reserved flag as, end without a complement. The two
     * Set_all_imported_reports_as keys are separate entries with equal text.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Duplicates_Processing", "Duplicates Processing" },
        { "Help", "Help" },
        { "Keep_the_Reserved_flag_as", "Keep the Reserved flag as" },
        { "OK", "OK" },
        { "Prompt_for_options_as_duplicates", "Prompt for options as duplicates" },
        { "Rename_imported_dupliciate", "Rename imported dupliciate" },
        { "Replace_the_current_report", "Replace the current report" },
        { "Report_Config_File_import", "Report Config File import" },
        { "Reserve_Processing", "Reserve Processing" },
        { "Set_all_imported_reports_as", "Set all imported reports as" },
        { "Set_all_imported_reports_as1", "Set all imported reports as" },
    };
}
