/*
 * Supplies English text for the main timesheet view: menu and button labels, progress messages,
 * and confirmation prompts for saving and submitting. Several prompts are HTML fragments meant to
 * be joined into one message. Lookups go through ListResourceBundle, which copies these pairs into
 * its map once.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetPlugin.
 */
public class TimesheetPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "This_Timesheet_includes_the" uses {0} twice. With {0} set to "month", it reads "This
     * timesheet includes the end of a month. Submit only the part up to the end of the month?".
     * The "_B_Time_Rule" and "_B_font_color_FF0000" values here begin with <HTML>, unlike the same
     * keys in TimeRuleDisplayDialog_en. "_B_Yes_B_to_continue" and "_B_No_B_to_return_and" each
     * end in <BR>, so joined together they stack as separate lines.
     */
    static final Object[][] contents = {
        { "Add_Assignment", "Add Assignment" },
        { "Add_project_or_non", "Add project or non" },
        { "Co_llapse_All", "Co llapse All" },
        { "Collapse_Timesheet_completely", "Collapse Timesheet completely" },
        { "Confirm_Save", "Confirm Save" },
        { "Confirm_Submit", "Confirm Submit" },
        { "Evaluate_time_rules", "Evaluate time rules" },
        { "Ex_pand_All", "Ex pand All" },
        { "Expand_Timesheet_completely", "Expand Timesheet completely" },
        { "Manager", "Manager" },
        { "Once_you_submit_your_timesheet_", "Once you submit your timesheet, its hours can no longer be changed. Submit it?" },
        { "Once_you_submit_your_timesheet_2", "Once you submit your timesheet, the hours of the submitted days can no longer be changed. Submit it?" },
        { "Save_data_as_working", "Save data as working" },
        { "Saving_timesheet_information_", "Saving timesheet information..." },
        { "Some_of_the_information_in", "Some of the information in" },
        { "Submit", "Submit" },
        { "Submit_partial_Timesheet_", "Submit partial Timesheet:" },
        { "Submit_pending_data", "Submit pending data" },
        { "This_Timesheet_includes_the", "This timesheet includes the end of a {0}. Submit only the part up to the end of the {0}?" },
        { "Timesheet", "Timesheet" },
        { "Timesheet1", "Timesheet" },
        { "You_must_correct", "You must correct these violations before the timesheet is saved.<BR>" },
        { "_Add_Assignment", " Add Assignment" },
        { "_BR_", "<BR>" },
        { "_B_No_B_to_return_and", "<B>No</B> to return and correct the timesheet.<BR>" },
        { "_B_Time_Rule", "<HTML><B>Time Rule violations</B><BR>" },
        { "_B_Yes_B_to_continue", "<B>Yes</B> to continue,<BR>" },
        { "_B_font_color_FF0000", "<HTML><B><font color=\"#FF0000\">Time Rule violations</font></B><BR>" },
        { "_Evaluate_Time_Rules", " Evaluate Time Rules" },
        { "_Save_ctrlS", "Save" },
        { "by_another_user_since_you", "By another user since you" },
        { "fiscal_period", "fiscal period" },
        { "month", "month" },
        { "refresh_in_order_to_load_this", "Refresh in order to load this" },
        { "startDateTooLarge", "Start Date Too Large" },
        { "the_current_operation_cannot", "The current operation cannot" },
        { "Timesheet_Tip", "Timesheet" },
        { "_Timesheet", "Timesheet" },
    };
}
