/*
 * Supplies English labels and progress messages for ResourceBundle lookup, two ending in an
 * ellipsis and several ending mid-phrase, such as Notes for.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.NotesDialog.
 */
public class NotesDialog_en extends ListResourceBundle
{
    /**
     * ListResourceBundle loads these thirteen rows into a map once per instance; a null key or
     * value would make that first lookup throw NullPointerException.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Analyzing_read_status_for", "Analyzing read status for" },
        { "Clearing_Notes_", "Clearing Notes..." },
        { "Clearing_Notes_read_status", "Clearing Notes read status" },
        { "Close", "Close" },
        { "Help", "Help" },
        { "New_Message", "New Message" },
        { "Notes", "Notes" },
        { "Notes_for", "Notes for" },
        { "Saving_Notes_attachment_details", "Saving Notes attachment details" },
        { "Saving_Notes_information_to", "Saving Notes information to" },
        { "Saving_Notes_message_content", "Saving Notes message content" },
        { "Saving_Notes_read_status_to", "Saving Notes read status to" },
        { "Updating_read_status_for_Notes_", "Updating read status for Notes..." },
    };
}
