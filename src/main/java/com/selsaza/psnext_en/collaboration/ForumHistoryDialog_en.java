/*
 * Holds English texts for a file history dialog: button labels, rollback and purge confirmations,
 * failure titles and progress messages. Many keys differ only by a numeric suffix and hold the
 * same text, so each one can be reworded without affecting the others.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumHistoryDialog.
 */
public class ForumHistoryDialog_en extends ListResourceBundle
{
    /**
     * ListResourceBundle reads this array to build its lookup and throws NullPointerException if
     * any key or value in it is null.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Several values, such as Are you sure you wish, are sentence openings rather than full
     * sentences, so a translation of one of them alone may read as a fragment. Lookup is by exact
     * key, so a key renamed here but not where it is requested makes getString throw
     * MissingResourceException unless a parent bundle holds that key.
     */
    static final Object[][] contents = {
        { "Are_you_sure_you_wish", "Are you sure you wish" },
        { "Clearing_file_search_data_", "Clearing file search data..." },
        { "Close", "Close" },
        { "Confirm_Rollback", "Confirm Rollback" },
        { "Deleting_purged_file_version", "Deleting purged file version" },
        { "Diff", "Diff" },
        { "Help", "Help" },
        { "History_for", "History for" },
        { "One_or_more_errors_occurred", "One or more errors occurred" },
        { "One_or_more_errors_occurred1", "One or more errors occurred" },
        { "One_or_more_errors_occurred2", "One or more errors occurred" },
        { "One_or_more_errors_occurred3", "One or more errors occurred" },
        { "One_or_more_errors_occurred4", "One or more errors occurred" },
        { "Open", "Open" },
        { "PSNext_was_interrupted_during", "The program was interrupted during" },
        { "PSNext_was_interrupted_during1", "The program was interrupted during" },
        { "PSNext_was_interrupted_during2", "The program was interrupted during" },
        { "PSNext_was_interrupted_during3", "The program was interrupted during" },
        { "PSNext_was_interrupted_while", "The program was interrupted while" },
        { "Purge", "Purge" },
        { "Purge_Failed", "Purge Failed" },
        { "Rollback_", "Rollback:" },
        { "Rollback_Failed", "Rollback Failed" },
        { "Save_As_", "Save As:" },
        { "Saving_file_version_information", "Saving file version information" },
        { "The_file_version_you_are_attempting", "The file version you are attempting" },
        { "This_file_has_been_deleted", "This file has been deleted" },
        { "This_file_has_been_deleted1", "This file has been deleted" },
        { "This_file_is_currently_locked", "This file is currently locked" },
        { "This_file_is_currently_locked1", "This file is currently locked" },
        { "Updating_file_", "Updating file..." },
        { "Updating_file_1", "Updating file 1" },
        { "You_cannot_purge_the", "You cannot purge the" },
        { "You_cannot_rollback_a", "You cannot rollback a" },
        { "You_must_select_an", "You must select an" },
    };
}
