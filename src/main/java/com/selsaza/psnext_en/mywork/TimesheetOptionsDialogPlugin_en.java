/*
 * Supplies the English text for the timesheet options dialog: option labels, column and unit
 * prompts, and validation messages. ListResourceBundle pulls the table through getContents on the
 * first lookup and answers every later request from its own map. Many values are partial
 * sentences, such as "You must enter a value between", that stop before the rest of their wording.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetOptionsDialogPlugin.
 */
public class TimesheetOptionsDialogPlugin_en extends ListResourceBundle
{
    /**
     * Returns the same static array on each call. The superclass builds its map only once per
     * bundle, so changes made to the array after the first lookup are not seen.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Numbered keys such as "Invalid_percentage" through "Invalid_percentage5", or
     * "You_must_enter_a_value_between" through its 5 variant, are distinct lookup keys that share
     * one text. Deleting any of them breaks lookups of that exact key. Values that begin with a
     * space, such as " Above expected total", keep that space for joining. In
     * "_HTML_NOBR_B_System_default_B_", the words HTML, NOBR and B are plain text, not tags.
     */
    static final Object[][] contents = {
        { "Actual_time_entry_units_", "Actual time entry units:" },
        { "Actuals_are_more_than", "Actuals are more than" },
        { "Actuals_are_more_than1", "Actuals are more than" },
        { "AdjActStartDateCheckBox", "Adj Act Start Date Check Box" },
        { "ClearReqDateCheckBox", "Clear Req Date Check Box" },
        { "Control", "Control" },
        { "Distribution", "Distribution" },
        { "Expected_totals_will_be_shown", "Expected totals will be shown" },
        { "Invalid_percentage", "Invalid percentage" },
        { "Invalid_percentage1", "Invalid percentage" },
        { "Invalid_percentage2", "Invalid percentage" },
        { "Invalid_percentage3", "Invalid percentage" },
        { "Invalid_percentage4", "Invalid percentage" },
        { "Invalid_percentage5", "Invalid percentage" },
        { "Show_Corrections_rows", "Show Corrections rows" },
        { "Show_all_tasks_that", "Show all tasks that" },
        { "Show_expected_totals_row", "Show expected totals row" },
        { "Show_old_but", "Show old but incomplete tasks" },
        { "Show_parent_tasks", "Show parent tasks" },
        { "Show_submitted_tasks_with", "Show submitted tasks with" },
        { "Show_submitted_zero_actuals", "Show submitted zero actuals" },
        { "Show_tasks_that_have", "Show tasks that have unread notes" },
        { "Show_totals_for_Distribution", "Show totals for Distribution" },
        { "Spreadsheet", "Spreadsheet" },
        { "Time_Tracking_Overrides", "Time Tracking Overrides" },
        { "You_have", "You have" },
        { "You_must_enter_a_value_between", "You must enter a value between" },
        { "You_must_enter_a_value_between1", "You must enter a value between" },
        { "You_must_enter_a_value_between2", "You must enter a value between" },
        { "You_must_enter_a_value_between3", "You must enter a value between" },
        { "You_must_enter_a_value_between4", "You must enter a value between" },
        { "You_must_enter_a_value_between5", "You must enter a value between" },
        { "You_must_have_at_least_one", "You must have at least one" },
        { "You_must_have_exactly_one", "You must have exactly one" },
        { "You_must_have_exactly_one1", "You must have exactly one" },
        { "You_need_to_add_this_column", "You need to add this column" },
        { "You_need_to_add_this_column1", "You need to add this column" },
        { "_HTML_NOBR_B_System_default_B_", " HTML NOBR B System default B:" },
        { "_Timesheet_date_range_scale_", " Timesheet date range scale:" },
        { "_above_expected_total", " Above expected total" },
        { "_under_expected_total", " Under expected total" },
        { "columns_with_this_field_in", "Columns with this field in" },
        { "one_from_your_spreadsheet", "One from your spreadsheet" },
        { "when_no_hours_were", "When no hours were" },
    };
}
