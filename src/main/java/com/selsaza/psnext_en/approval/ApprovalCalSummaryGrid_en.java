/*
 * Serves English messages for approving calendars or sending them back for rework, looked up by
 * key from the table below.
 */
package com.selsaza.psnext_en.approval;

import java.util.ListResourceBundle;

/**
 * English strings of approval.ApprovalCalSummaryGrid.
 */
public class ApprovalCalSummaryGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Details_for_user_0_1_n_n has two MessageFormat slots; formatted with Ann and Lee it becomes
     * Details for user Ann Lee followed by two newlines.
     */
    static final Object[][] contents = {
        { "Details_for_user_0_1_n_n", "Details for user {0} {1}\n\n" },
        { "Please_enter_a_reason", "Please enter a reason" },
        { "Rework_reason", "Rework reason" },
        { "There_was_a_problem_changing", "There was a problem changing" },
        { "You_must_select_one", "You must select one or more submitted calendars to approve." },
        { "You_must_select_one1", "You must select one or more calendars to send back for rework." },
        { "calDlgYouMustSelectOne", "Cal Dlg You Must Select One" },
    };
}
