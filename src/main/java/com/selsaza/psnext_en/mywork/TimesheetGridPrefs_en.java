/*
 * Supplies English column names for the timesheet grid preferences. Many keys match those in
 * SampleTimesheet_en, but the two tables are separate, so editing one leaves the other unchanged.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetGridPrefs.
 */
public class TimesheetGridPrefs_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Here "_Completed" reads "Completed", while the same key in SampleTimesheet_en reads "%
     * Completed", so a key alone does not settle the wording.
     */
    static final Object[][] contents = {
        { "Actual_Effort", "Actual Effort" },
        { "Actual_Finish", "Actual Finish" },
        { "Actual_Start", "Actual Start" },
        { "Completed_Date", "Completed Date" },
        { "Daily_Notes", "Daily Notes" },
        { "Duration", "Duration" },
        { "Finish", "Finish" },
        { "ID", "ID" },
        { "Last_Update", "Last Update" },
        { "Name", "Name" },
        { "Notes", "Notes" },
        { "Remaining_Estimate", "Remaining Estimate" },
        { "Start", "Start" },
        { "Status", "Status" },
        { "WBS_Code", "WBS Code" },
        { "Week_Totals", "Week Totals" },
        { "_Completed", "Completed" },
    };
}
