/*
 * Supplies English status lines and headings for ResourceBundle lookup, many holding MessageFormat
 * slots that the caller fills by argument index.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.OverviewTreeNode.
 */
public class OverviewTreeNode_en extends ListResourceBundle
{
    /**
     * Loaded once per instance into a map, so numbered twins such as Issue_0_priority_1_2 and
     * Issue_0_priority_1_21 are independent keys that share text.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * With MessageFormat, Issue_0_priority_1_2 and arguments 7 and 2 give Issue 7 priority 2;
     * Your_timesheet_for1 with S and E gives Your timesheet for S - E was returned for rework; a
     * missing argument leaves its slot as literal braces.
     */
    static final Object[][] contents = {
        { "Issue_0_priority_1_2", "Issue {0} priority {1}" },
        { "Issue_0_priority_1_21", "Issue {0} priority {1}" },
        { "Loading_Overview_contents_", "Loading Overview contents..." },
        { "None", "None" },
        { "Overdue_Issues", "Overdue Issues" },
        { "Overdue_or_rejected", "Overdue or rejected" },
        { "Unable_to_load_Overview_contents", "Unable to load Overview contents" },
        { "Unknown", "Unknown" },
        { "Unsubmitted", "Unsubmitted" },
        { "Upcoming_Issues", "Upcoming Issues" },
        { "Upcoming_tracking", "Upcoming tracking" },
        { "Your_timesheet_for", "Your timesheet for {0} - {1}" },
        { "Your_timesheet_for1", "Your timesheet for {0} - {1} was returned for rework" },
        { "_0_Next_tracking", "{0}: next tracking for the period starting {1}" },
        { "_0_You_have_not", "{0} You have not" },
        { "_0_You_have_not1", "{0} You have not" },
        { "_0_Your_tracking", "{0} Your tracking" },
        { "_0_Your_tracking1", "{0} Your tracking" },
        { "_0_Your_tracking2", "{0} Your tracking" },
        { "_0_Your_tracking3", "{0} Your tracking" },
        { "missingTimesheetEstimate", "{0}: timesheet estimate missing" },
        { "overdueTimesheetEstimate", "{0}: timesheet estimate overdue" },
        { "timesheet_periods", "Timesheet periods" },
        { "upcomingTimesheetEstimate", "{0}: timesheet estimate for the period starting {1}" },
    };
}
