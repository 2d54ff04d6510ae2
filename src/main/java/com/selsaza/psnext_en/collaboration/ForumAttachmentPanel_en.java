/*
 * Holds English texts for a panel that shows, opens, saves and deletes attachments, including file
 * size labels and errors for missing files, missing segments and files that cannot be retrieved or
 * opened.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumAttachmentPanel.
 */
public class ForumAttachmentPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * File_and_bytesize_html and File_and_ksize_html are HTML markup; a component that renders
     * HTML, such as a Swing label, shows two centered lines, so report.pdf and 12 give report.pdf
     * over 12 KB. DeleteWarning wraps {0} in double quotes escaped for Java, so notes.txt gives
     * Delete the attachment "notes.txt"?. Keys with suffixes 1 and 2 hold the same words under
     * separate names, so each can be changed alone.
     */
    static final Object[][] contents = {
        { "Are_you_sure_you_wish", "Are you sure you wish" },
        { "ConfirmDelete", "Confirm Delete" },
        { "Confirm_overwrite", "Confirm overwrite" },
        { "Delete", "Delete" },
        { "DeleteWarning", "Delete the attachment \"{0}\"?" },
        { "File_Not_Found", "File Not Found" },
        { "File_Not_Found1", "File Not Found" },
        { "File_and_bytesize_html", "<html><center>{0}<br>{1} bytes</center></html>" },
        { "File_and_ksize_html", "<html><center>{0}<br>{1} KB</center></html>" },
        { "Missing_Segments", "Missing Segments" },
        { "Missing_Segments1", "Missing Segments" },
        { "Open", "Open" },
        { "PSNext_was_unable_to_find", "The program was unable to find" },
        { "PSNext_was_unable_to_find1", "The program was unable to find" },
        { "PSNext_was_unable_to_retrieve", "The program was unable to retrieve" },
        { "PSNext_was_unable_to_retrieve1", "The program was unable to retrieve" },
        { "Retrieving_file_Segment", "Retrieving file Segment" },
        { "Retrieving_file_Segment1", "Retrieving file Segment" },
        { "Retrieving_file_Segment2", "Retrieving file Segment" },
        { "Save_As_", "Save As:" },
        { "The_binary_file_could_not", "The binary file could not" },
        { "The_file_could_not_be_loaded", "The file could not be loaded" },
        { "The_file_could_not_be_loaded1", "The file could not be loaded" },
        { "The_temporary_output_file", "The temporary output file" },
        { "The_temporary_output_file1", "The temporary output file" },
        { "Unable_to_retrieve_file", "Unable to retrieve file" },
        { "_ncould_not_be_opened_You", "\nCould not be opened You" },
        { "_ncould_not_be_opened_You1", "\nCould not be opened You" },
        { "of", " of " },
        { "of1", " of " },
        { "of2", " of " },
        { "you_started_PSNext_or_last", "You started The program or last" },
        { "you_started_PSNext_or_last1", "You started The program or last" },
    };
}
