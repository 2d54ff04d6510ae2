/*
 * Maps keys for approval user options to English texts: choices of review period length in weeks,
 * months or periods, and messages about finding the options.
 */
package com.selsaza.psnext_en.approval;

import java.util.ListResourceBundle;

/**
 * English strings of approval.ApprovalUserOptions.
 */
public class ApprovalUserOptions_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys starting with a digit, such as 1week, are ordinary string keys, and their values repeat
     * the key letter for letter.
     */
    static final Object[][] contents = {
        { "1month", "1month" },
        { "1period", "1period" },
        { "1week", "1week" },
        { "2period", "2period" },
        { "2weeks", "2weeks" },
        { "3period", "3period" },
        { "3weeks", "3weeks" },
        { "4period", "4period" },
        { "4weeks", "4weeks" },
        { "5period", "5period" },
        { "The_approvals_user_options", "The approvals user options" },
        { "There_was_a_problem_finding", "There was a problem finding" },
        { "This_locale_file_is_required", "This locale file is required" },
        { "approvals_user_options_to", "Approvals user options to" },
        { "current_review_period", "Current review period" },
        { "previous_review", "Previous review" },
    };
}
