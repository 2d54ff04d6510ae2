/*
 * Holds English texts for a dialog that checks a file back in from a chosen path with notes,
 * optionally keeping it checked out, plus progress and error messages.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumCheckinDialog.
 */
public class ForumCheckinDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Check_In_0 takes the file name, so Plan.doc gives Check In Plan.doc. The error texts
     * repeated under suffixes 1 and 2 are separate keys, so changing one leaves the others as they
     * are. Browse_ maps to Browse followed by an ellipsis.
     */
    static final Object[][] contents = {
        { "Browse_", "Browse..." },
        { "Cancel", "Cancel" },
        { "Check_In", "Check In" },
        { "Check_In_0", "Check In {0}" },
        { "Checking_in_file_", "Checking in file..." },
        { "Deleting_file_search_data_", "Deleting file search data..." },
        { "From_", "From:" },
        { "Help", "Help" },
        { "Keep_checked_out", "Keep checked out" },
        { "Notes_", "Notes:" },
        { "OK", "OK" },
        { "One_or_more_errors_occurred", "One or more errors occurred" },
        { "One_or_more_errors_occurred1", "One or more errors occurred" },
        { "One_or_more_errors_occurred2", "One or more errors occurred" },
        { "PSNext_was_interrupted_during1", "The program was interrupted during" },
        { "PSNext_was_interrupted_during2", "The program was interrupted during" },
        { "PSNext_was_interrupted_while", "The program was interrupted while" },
        { "PSNext_was_unable_to", "The program was unable to" },
        { "Saving_file_version_information", "Saving file version information" },
        { "The_file_you_specified_contains", "The file you specified contains" },
        { "Unable_To_Find_File", "Unable To Find File" },
        { "You_have_not", "You have not" },
        { "You_must_specify_a_filename_", "You must specify a filename:" },
    };
}
