/*
 * Holds English texts for an approval summary view that lists timesheets and calendars by status,
 * offers a status filter and time rule evaluation, and saves data as approved, reviewed or rework.
 */
package com.selsaza.psnext_en.approval;

import java.util.ListResourceBundle;

/**
 * English strings of approval.SummaryPlugin.
 */
public class SummaryPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * action3Label takes two counts; formatted with 3 and 5 it reads 3 timesheets need action, 5
     * calendars approved. Summary, Summary_Tip and _Summary share one text but stay separate keys,
     * so each can change alone.
     */
    static final Object[][] contents = {
        { "Cal_None_Working", "Cal None Working" },
        { "Cal_all", "Cal all" },
        { "Cal_approved", "Cal approved" },
        { "Cal_none", "Cal none" },
        { "Cal_rework", "Cal rework" },
        { "Cal_submitted", "Cal submitted" },
        { "Cal_working", "Cal working" },
        { "Calendars", "Calendars" },
        { "Evaluate_time_rules", "Evaluate time rules" },
        { "Managed_By_", "Managed By:" },
        { "Needing_action_", "Needing action..." },
        { "No_timerule_entries", "No timerule entries" },
        { "Re_work", "Rework" },
        { "Save_data_as_approved", "Save data as approved" },
        { "Save_data_as_reviewed", "Save data as reviewed" },
        { "Save_data_as_rework", "Save data as rework" },
        { "Status_Filter_", "Status Filter:" },
        { "Summary", "Summary" },
        { "Timesheets", "Timesheets" },
        { "_Approved", "Approved" },
        { "_Evaluate_Time_Rules_", " Evaluate Time Rules:" },
        { "_Reviewed", "Reviewed" },
        { "action3Label", "{0} timesheets need action, {1} calendars approved" },
        { "Summary_Tip", "Summary" },
        { "_Summary", "Summary" },
    };
}
