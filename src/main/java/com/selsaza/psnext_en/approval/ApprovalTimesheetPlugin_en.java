/*
 * Holds English texts for reviewing or reworking timesheets, including prompts for a timesheet
 * that crosses the end of a month or fiscal period.
 */
package com.selsaza.psnext_en.approval;

import java.util.ListResourceBundle;

/**
 * English strings of approval.ApprovalTimesheetPlugin.
 */
public class ApprovalTimesheetPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The eom_question entries and This_Timesheet_includes_the use {0} twice; if month is passed
     * as the argument, MessageFormat puts month in both places. Each bundle resolves keys on its
     * own, so Re_work reads Re work here but Rework in the SummaryPlugin bundle.
     */
    static final Object[][] contents = {
        { "Re_work", "Re work" },
        { "Review_partial_Timesheet", "Review partial Timesheet" },
        { "Rework_whole_Timesheet", "Rework whole Timesheet" },
        { "Save_data_as_reviewed", "Save data as reviewed" },
        { "Save_data_as_rework", "Save data as rework" },
        { "This_Timesheet_includes_the", "This timesheet includes the end of a {0}. Submit only the part up to the end of the {0}?" },
        { "Updating_Timesheet_records_", "Updating Timesheet records..." },
        { "_Reviewed", "Reviewed" },
        { "eom_question_for_review", "This timesheet includes the end of a {0}. Review only the part up to the end of the {0}?" },
        { "eom_question_for_rework", "This timesheet includes the end of a {0}. Rework the whole timesheet? (No reworks only the part after the end of the {0}.)" },
        { "fiscal_period", "fiscal period" },
        { "month", "month" },
    };
}
