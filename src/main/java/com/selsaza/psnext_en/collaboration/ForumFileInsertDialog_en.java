/*
 * Holds English titles, button labels and error messages for a dialog that inserts a file into the
 * collaboration area, as key and value pairs. ResourceBundle builds its key lookup from the array
 * that getContents returns on first use.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumFileInsertDialog.
 */
public class ForumFileInsertDialog_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this to build its lookup, so each row must have two elements and a
     * non-null key and value, or a NullPointerException follows.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * One value ends in a space so that a file name can be placed straight after it, and the value
     * holding {0} takes a parent name in that slot when formatted.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "File_Not_Found", "File Not Found" },
        { "Help", "Help" },
        { "Invalid_File", "Invalid File" },
        { "Missing_permissions", "Missing permissions" },
        { "New_File", "New File" },
        { "No_forms_available", "No forms available" },
        { "OK", "OK" },
        { "One_or_more_errors_occurred", "One or more errors occurred while saving the file version information." },
        { "One_or_more_errors_occurred2", "One or more errors occurred while saving the file." },
        { "Organization", "Organization" },
        { "PSNext_was_interrupted_during", "The program was interrupted during the saving of the file version information." },
        { "PSNext_was_interrupted_during2", "The program was interrupted during the saving of the file." },
        { "PSNext_was_unable_to", "The program was unable to find the file " },
        { "Project", "Project" },
        { "Responsible_missing_collab_read_in_parent_0", "Some of the people responsible for this document may not read the documents of its parent {0}. Save it anyway?" },
        { "Saving_file_to_server_", "Saving file to server..." },
        { "Saving_file_version_information", "Saving file version information" },
        { "The_file_you_specified_contains", "The file you specified contains no data." },
        { "Unable_To_Find_File", "Unable To Find File" },
        { "View_Responsible", "View Responsible" },
        { "Work_Package", "Work Package" },
        { "You_are_missing_form_permissions_", "You are missing form permissions: no form is available to show the document." },
        { "You_have_not", "You have not selected a file." },
    };
}
