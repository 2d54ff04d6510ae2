/*
 * Holds English warnings for actions that need selected timesheets.
 */
package com.selsaza.psnext_en.approval;

import java.util.ListResourceBundle;

/**
 * English strings of approval.ApprovalTsSummaryGrid.
 */
public class ApprovalTsSummaryGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * You_must_select_one and You_must_select_one1 differ only by suffix; the first is for marking
     * timesheets reviewed, the second for sending them back for rework.
     */
    static final Object[][] contents = {
        { "You_have_selected_one", "You have selected one" },
        { "You_must_select_one", "You must select one or more submitted timesheets to mark as reviewed." },
        { "You_must_select_one1", "You must select one or more timesheets to send back for rework." },
    };
}
