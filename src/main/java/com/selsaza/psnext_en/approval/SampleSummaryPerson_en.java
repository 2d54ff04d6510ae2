/*
 * Supplies English headings for a per-person timesheet summary: owner, status, previous status and
 * the start and end dates, plus the Timesheet Summary title, each looked up by exact key.
 */
package com.selsaza.psnext_en.approval;

import java.util.ListResourceBundle;

/**
 * English strings of approval.SampleSummaryPerson.
 */
public class SampleSummaryPerson_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "End_Date", "End Date" },
        { "Owner", "Owner" },
        { "Previous_Status", "Previous Status" },
        { "Start_Date", "Start Date" },
        { "Status", "Status" },
        { "Timesheet_Summary", "Timesheet Summary" },
    };
}
