/*
 * Holds English labels for an approval options dialog, with sections for general settings, filters
 * and sorting, spreadsheet row layout and time tracking overrides, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.approval;

import java.util.ListResourceBundle;

/**
 * English strings of approval.ApprovalOptionDialogPlugin.
 */
public class ApprovalOptionDialogPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys that begin with an underscore map to text that keeps a leading space, as in
     * _Timesheet_date_range_scale_, and lookups must use each key exactly as written.
     */
    static final Object[][] contents = {
        { "Actual_time_entry_units_", "Actual time entry units:" },
        { "Filters_and_Sorting", "Filters and Sorting" },
        { "General", "General" },
        { "Initially_Display_", "Initially Display:" },
        { "Review_Period_", "Review Period:" },
        { "Show_one_row_per_Timesheet", "Show one row per Timesheet" },
        { "Spreadsheet", "Spreadsheet" },
        { "Spreadsheet_Row_Data", "Spreadsheet Row Data" },
        { "Summarize_data_to_one_row", "Summarize data to one row" },
        { "Time_Tracking_Overrides", "Time Tracking Overrides" },
        { "_HTML_NOBR_B_System_default_B_", " HTML NOBR B System default B:" },
        { "_Timesheet_date_range_scale_", " Timesheet date range scale:" },
    };
}
