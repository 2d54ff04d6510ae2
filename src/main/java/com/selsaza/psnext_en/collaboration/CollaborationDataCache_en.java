/*
 * Holds English texts for a collaboration data cache: delete confirmations, progress messages
 * while saving or deleting issues, posts and task links, and permission titles.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.CollaborationDataCache.
 */
public class CollaborationDataCache_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are looked up exactly, so renaming one such as Saving_posts_ here needs the same change
     * wherever that key is requested.
     */
    static final Object[][] contents = {
        { "Confirm_Delete", "Confirm Delete" },
        { "Delete_the_selected_documents", "Delete the selected documents" },
        { "Delete_the_selected_issues", "Delete the selected issues" },
        { "Deleting_issue_", "Deleting issue..." },
        { "Deleting_posts_", "Deleting posts..." },
        { "Document_Permissions", "Document Permissions" },
        { "Issue_Permissions", "Issue Permissions" },
        { "One_or_more_errors_occurred", "One or more errors occurred" },
        { "Saving_issues_", "Saving issues..." },
        { "Saving_posts_", "Saving posts..." },
        { "Saving_task_links_", "Saving task links..." },
        { "Task_Link", "Task Link" },
    };
}
