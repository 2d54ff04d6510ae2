/*
 * Supplies English labels for a promote dialog's title, message and three buttons; none of its
 * texts contains {n} slots, so each can be shown as looked up.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.PromoteDialog.
 */
public class PromoteDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "AddedTasksMsg", "Added Tasks" },
        { "CancelBtn", "Cancel" },
        { "ContinueBtn", "Continue" },
        { "IDChangeMsg", "IDChange" },
        { "PromoteMsg", "Promote" },
        { "PromoteTitle", "Promote" },
        { "ReviewBtn", "Review" },
    };
}
