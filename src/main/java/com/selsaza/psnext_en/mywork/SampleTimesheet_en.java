/*
 * Supplies the English display text for the sample timesheet as a fixed table of key and text
 * pairs. ListResourceBundle calls getContents when it first needs the table, copies each pair into
 * its own lookup map, and answers later getString calls from that map. A key absent here is looked
 * up in the parent bundle, and if no bundle has it, getString throws MissingResourceException.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.SampleTimesheet.
 */
public class SampleTimesheet_en extends ListResourceBundle
{
    /**
     * Returns the shared static array itself rather than a copy. The superclass reads it while
     * building its map, so every row must hold a non-null key and a non-null value, or that build
     * throws NullPointerException.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is a key followed by its text, and callers must ask for the key spelled exactly as
     * here. Some values, such as "% Completed" or "Assignment:", carry symbols or punctuation that
     * the key leaves out.
     */
    static final Object[][] contents = {
        { "Actual_Effort", "Actual Effort" },
        { "Actual_Finish", "Actual Finish" },
        { "Actual_Start", "Actual Start" },
        { "AsgnFld", "Assignment" },
        { "Completed_Date", "Completed Date" },
        { "Corrections", "Corrections" },
        { "DailyNotesFormat", "Daily Notes Format" },
        { "Daily_Notes", "Daily Notes" },
        { "Description", "Description" },
        { "Duration", "Duration" },
        { "Either_the_project_or_task", "Either the project or task" },
        { "Finish", "Finish" },
        { "ID", "ID" },
        { "Last_Update", "Last Update" },
        { "Name", "Name" },
        { "Notes", "Notes" },
        { "Pin", "Pin" },
        { "Planned_Effort", "Planned Effort" },
        { "ProjectFld", "Project" },
        { "Project_ID", "Project ID" },
        { "Project_Name", "Project Name" },
        { "Remaining_Effort", "Remaining Effort" },
        { "Remaining_Effort_cannot_be", "Remaining Effort cannot be" },
        { "Remaining_Estimate", "Remaining Estimate" },
        { "Resource", "Resource" },
        { "ResourceName", "Resource Name" },
        { "ResourceOrg", "Resource Org" },
        { "Start", "Start" },
        { "Status", "Status" },
        { "Status_ignore_none", "Status ignore none" },
        { "TaskFld", "Task" },
        { "The_date_range_must_be_a_positive", "The date range must be a positive" },
        { "Timesheet", "Timesheet" },
        { "VarianceActuals", "Variance (Actuals)" },
        { "VariancePlan", "Variance (Plan)" },
        { "WBS", "WBS" },
        { "WPID", "Work Package ID" },
        { "WPName", "Work Package Name" },
        { "WPTASKID", "Work Package Task ID" },
        { "Week_Totals", "Week Totals" },
        { "You_must_specify_a_non_negative", "You must specify a non negative" },
        { "_Assignment_", "Assignment:" },
        { "_Completed", "% Completed" },
        { "_HTML_STRONG_Pending_STRONG_HTML_", "Pending" },
        { "_Resource_", "Resource:" },
        { "_Task_", "Task:" },
        { "lock_date", "Lock date" },
        { "This_view_only_displays_data", "This view only displays data" },
    };
}
