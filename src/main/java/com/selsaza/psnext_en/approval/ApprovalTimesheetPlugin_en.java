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

    static final Object[][] contents = {
        { "Re_work", "Re work" },
        { "Review_partial_Timesheet", "Review partial Timesheet" },
        { "Rework_whole_Timesheet", "Rework whole Timesheet" },
        { "Save_data_as_reviewed", "Save data as reviewed" },
        { "Save_data_as_rework", "Save data as rework" },
        { "This_Timesheet_includes_the", "This Timesheet includes the" },
        { "Updating_Timesheet_records_", "Updating Timesheet records..." },
        { "_Reviewed", "Reviewed" },
        { "eom_question_for_review", "Eom question for review" },
        { "eom_question_for_rework", "Eom question for rework" },
        { "fiscal_period", "Fiscal period" },
        { "month", "Month" },
    };
}
