/*
 * Holds English labels and messages for an issue panel: field captions that end in colons, state
 * names, edit and delete actions, and the warnings shown when an issue is locked or deleted.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumIssuePanel.
 */
public class ForumIssuePanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Responsible_Person_s_ and Responsible_Person_s_1 differ only by the colon in their text, so
     * swapping them changes the visible caption. Values that begin with a space, such as the
     * aborted-action text, bring that space into whatever they are joined to.
     */
    static final Object[][] contents = {
        { "Change_issue_state_", "Change issue state:" },
        { "Closed", "Closed" },
        { "Created_by_", "Created by:" },
        { "Creation_date_", "Creation date:" },
        { "Delete_Message", "Delete Message" },
        { "Description_", "Description:" },
        { "Due_Date_", "Due Date:" },
        { "Edit_Message", "Edit Message" },
        { "Exception_sending_work_flow", "Exception sending work flow" },
        { "Issue_ID_", "Issue ID:" },
        { "Issue_Type_", "Issue Type:" },
        { "Name", "Name" },
        { "Open", "Open" },
        { "Priority_", "Priority:" },
        { "Responsible_Person_", "Responsible Person:" },
        { "Responsible_Person_s_", "Responsible Person(s):" },
        { "Responsible_Person_s_1", "Responsible Person(s)" },
        { "Since_it_was_loaded_this", "Since it was loaded this" },
        { "Status_", "Status:" },
        { "This_issue_has_been_deleted", "This issue has been deleted" },
        { "This_issue_is_currently_locked", "This issue is currently locked" },
        { "_Overdue_", "Overdue:" },
        { "_You_cannot_edit_this_issue", " You cannot edit this issue" },
        { "_Your_action_has_been_aborted_", " Your action has been aborted:" },
    };
}
