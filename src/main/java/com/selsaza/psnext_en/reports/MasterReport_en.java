/*
 * Holds English text for master report handling: buttons, category and folder defaults, rename
 * prompts, duplicate and locked-report messages, and data set regeneration notices. Several values
 * are MessageFormat patterns, and ListResourceBundle serves each by exact key from one static
 * array.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.MasterReport.
 */
public class MasterReport_en extends ListResourceBundle
{
    /**
     * Returns the static array unchanged; a key absent from it makes getObject consult the parent
     * bundle and then throw MissingResourceException.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Name_0_is_either_a_duplicate formatted with Budget gives Name "Budget" is either a duplicate
     * or empty. That_report_is_currently_locked_1 uses only {1}, so the first argument is ignored
     * and the second fills the slot. The value under key new keeps a leading space.
     */
    static final Object[][] contents = {
        { "Add_NewButton", "Add New" },
        { "Add_Report_Confirm", "Add Report Confirm" },
        { "AllCategory", "All Category" },
        { "CancelButton", "Cancel" },
        { "Could_not_resolve_filter_field", "Could not resolve filter field" },
        { "Data_set_changes_have_been", "Data set changes have been saved. Regenerate the report data now?" },
        { "DefaultFolderName", "(No Folder)" },
        { "Duplicate_ID", "Duplicate ID" },
        { "Duplicate_report", "Duplicate report" },
        { "Locked_report", "Locked report" },
        { "Name_0_is_either_a_duplicate", "Name \"{0}\" is either a duplicate or empty." },
        { "NewReportName", "New Report" },
        { "None", "None" },
        { "Rename", "Rename" },
        { "Rename_Report", "Rename Report" },
        { "ReplaceButton", "Replace" },
        { "Report", "Report" },
        { "Report_0_has_the_same_ID", "Report {0} has the same ID" },
        { "Report_0_is_locked_and_cannot", "Report {0} is locked and cannot" },
        { "Report_Locked", "Report Locked" },
        { "Report_is_currently_locked", "Report is currently locked" },
        { "Report_validation_Errors", "Report validation Errors" },
        { "That_name_is_already_being", "That name is already being" },
        { "That_report_is_currently_locked_", "That report is currently locked" },
        { "That_report_is_currently_locked_1", "That report is currently locked {1}" },
        { "The_current_configuration", "The current configuration" },
        { "The_regenerate_data_set_job", "The regenerate data set job has been started." },
        { "Updating_report_x", "Updating report {0}" },
        { "Updating_reports", "Updating reports" },
        { "What_is_the_new_name_for_the", "What is the new name for the" },
        { "Your_new_report_has_the_same", "Your new report has the same" },
        { "_0_has_the_same_as_locked", "{0} has the same as locked" },
        { "_0_has_the_same_name_as_a", "{0} has the same name as a" },
        { "_0_has_the_same_name_as_an", "{0} has the same name as an" },
        { "new", " new" },
    };
}
