/*
 * Holds English progress and error texts for shared collaboration operations: loading files, posts
 * and topics, locking and unlocking files and issues, saving file segments, deleting attachments
 * and updating document details.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.CollaborationUtilities.
 */
public class CollaborationUtilities_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * of maps to a word with a space on both sides, so concatenating 2, of and 5 gives 2 of 5;
     * trimming it would run the numbers into the word. Keys ending in an underscore map to
     * progress texts ending in an ellipsis, as with Loading_files_. A lookup of an absent key
     * raises MissingResourceException unless a parent bundle holds it.
     */
    static final Object[][] contents = {
        { "Analyzing_search_table_", "Analyzing search table..." },
        { "Attempting_to_lock_file_", "Attempting to lock file..." },
        { "Attempting_to_lock_issue_", "Attempting to lock issue..." },
        { "Attempting_to_unlock_file_", "Attempting to unlock file..." },
        { "Attempting_to_unlock_issue_", "Attempting to unlock issue..." },
        { "Deleting_attachment_from_server_", "Deleting attachment from server..." },
        { "Deleting_attachment_search", "Deleting attachment search" },
        { "Exception_sending_work_flow", "Exception sending work flow" },
        { "LinkFieldTooltip", "Link Field Tooltip" },
        { "Loading_file_version_information_", "Loading file version information..." },
        { "Loading_files_", "Loading files..." },
        { "Loading_posts_", "Loading posts..." },
        { "Loading_topic_", "Loading topic..." },
        { "Loading_topics_", "Loading topics..." },
        { "One_or_more_errors_occurred_during_delete", "One or more errors occurred during delete" },
        { "PSNext_was_interrupted_during_delete", "The program was interrupted during delete" },
        { "Saving_file_to_server_Segment", "Saving file to server Segment" },
        { "The_data_to_del_has_been_modified", "The data to del has been modified" },
        { "The_data_to_update_has_been_modified", "The data to update has been modified" },
        { "This_file_has_been_deleted", "This file has been deleted" },
        { "This_file_is_currently_locked", "This file is currently locked" },
        { "This_issue_has_been_deleted", "This issue has been deleted" },
        { "This_issue_is_currently_locked", "This issue is currently locked" },
        { "Updating_document_information_", "Updating document information..." },
        { "of", " of " },
    };
}
