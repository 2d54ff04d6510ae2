/*
 * Holds English texts for a dialog that edits a file's description: the title, Save, Cancel and
 * Help buttons, an update progress message and two error messages.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.FileDescriptionEditDialog.
 */
public class FileDescriptionEditDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Edit_Description", "Edit Description" },
        { "Help", "Help" },
        { "One_or_more_errors_occurred", "One or more errors occurred" },
        { "PSNext_was_interrupted_during", "The program was interrupted during" },
        { "Save", "Save" },
        { "Updating_file_", "Updating file..." },
    };
}
