/*
 * Holds English texts for a dialog that creates or edits an issue: its titles and button labels,
 * plus errors for a missing name or missing form permissions.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumNewIssueDialog.
 */
public class ForumNewIssueDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * New_0 and Edit_0 take a value at {0}; with Task, the first reads New Task.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Edit_0", "Edit {0}" },
        { "Edit_Issue", "Edit Issue" },
        { "Help", "Help" },
        { "Missing_Name", "Missing Name" },
        { "Missing_permissions_to_all_forms", "Missing permissions to all forms" },
        { "New_0", "New {0}" },
        { "New_Issue", "New Issue" },
        { "No_forms_available_for_document", "No forms available for document" },
        { "OK", "OK" },
        { "You_need_to_enter_a", "You need to enter a title." },
    };
}
