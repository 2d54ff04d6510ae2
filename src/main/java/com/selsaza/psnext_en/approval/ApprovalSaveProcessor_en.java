/*
 * Gives the English texts for reporting a failed timesheet change, including a per-user detail
 * line whose two MessageFormat slots {0} and {1} are filled by the caller.
 */
package com.selsaza.psnext_en.approval;

import java.util.ListResourceBundle;

/**
 * English strings of approval.ApprovalSaveProcessor.
 */
public class ApprovalSaveProcessor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Details_for_user_0_1_n_n", "Details for user {0} {1}\n\n" },
        { "There_was_a_problem_changing_timesheet", "There was a problem changing timesheet" },
    };
}
