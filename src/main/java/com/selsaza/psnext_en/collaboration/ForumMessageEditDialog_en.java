/*
 * Holds English texts for a dialog that writes or edits a forum post: menu and toolbar labels with
 * their tooltips, attachment and picture actions, checks on what was entered, and warnings when
 * the target document, issue or topic is locked. The lock warnings end in by and a space, and
 * several values begin with a period and a newline. A name followed by one of those values
 * therefore forms a locked-by line, with You cannot post right now on the next line.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumMessageEditDialog.
 */
public class ForumMessageEditDialog_en extends ListResourceBundle
{
    /**
     * The bundle builds its lookup from this array on first access, so a null key or value here
     * raises NullPointerException at that point, not when the class loads.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys such as Cut_ctrlX hold only the menu word, and the shortcut appears only in the key
     * name. The HTML_body_style_Bold_0 value wraps {0} in bold with zero body margin, so Draft
     * renders as bold Draft flush with the edge. If these values pass through MessageFormat, the
     * double quotes in the style attribute need no escaping, but any single quote would.
     */
    static final Object[][] contents = {
        { "", "" },
        { "Add_Attachment_", "Add Attachment..." },
        { "Add_files_to_attach_to_this", "Add files to attach to this post" },
        { "Another_user_is_currently", "Another user is currently editing this thread: " },
        { "Choose_Highlight", "Choose Highlight" },
        { "Close", "Close" },
        { "Close_this_window", "Close this window" },
        { "Closing_this_dialog", "Closing this dialog will discard the changes you made. Do you want to close it?" },
        { "Copy_ctrlC", "Copy" },
        { "Copy_data", "Copy data" },
        { "Cut_ctrlX", "Cut" },
        { "Cut_data", "Cut data" },
        { "Discard_changes_", "Discard changes?" },
        { "Edit", "Edit" },
        { "Edit_Message", "Edit Message" },
        { "Edit_Post", "Edit Post" },
        { "File", "File" },
        { "File_Not_Found", "File Not Found" },
        { "HTML_body_style_Bold_0", "<html><body style=\"margin:0\"><b>{0}</b></body></html>" },
        { "Help", "Help" },
        { "Help1", "Help" },
        { "Insert_Picture1", "Insert Picture" },
        { "Insert_a_picture_in_the_post", "Insert a picture in the post" },
        { "Invalid_File", "Invalid File" },
        { "Manage_Attachments_", "Manage Attachments..." },
        { "Manage_the_files_attached", "Manage the files attached to this post" },
        { "New_Edit_Message", "New Edit Message" },
        { "New_Message", "New Message" },
        { "New_Post", "New Post" },
        { "PSNext_Help", "The program Help" },
        { "Paste_ctrlV", "Paste" },
        { "Paste_data", "Paste data" },
        { "Picture_files", "Picture files" },
        { "Post_Message", "Post Message" },
        { "Redo_ctrlY", "Redo" },
        { "Redo_that_last_undone_action", "Redo that last undone action" },
        { "Save_and_display_this_post", "Save and display this post" },
        { "Select_All_ctrlA", "Select All" },
        { "Select_all_the_text", "Select all the text" },
        { "Set_font_color", "Set font color" },
        { "Set_text_to_bold", "Set text to bold" },
        { "Set_text_to_italic", "Set text to italic" },
        { "Subject_", "Subject:" },
        { "The_Notes_information_has", "The Notes information has changed." },
        { "The_document_this_post_is", "The document this post is being added to is locked by " },
        { "The_document_this_post_is1", "The document this post is being added to is locked by " },
        { "The_file_you_specified_contains", "The file you specified contains no data." },
        { "The_file_you_specified_does", "The file you specified does not exist." },
        { "The_issue_this_post_is_being", "The issue this post is being added to is locked by " },
        { "The_issue_this_post_is_being1", "The issue this post is being added to is locked by " },
        { "The_topic_this_post_is_being", "The topic this post is being added to is locked by " },
        { "The_topic_this_post_is_being1", "The topic this post is being added to is locked by " },
        { "Underline_text", "Underline text" },
        { "Undo_ctrlZ", "Undo" },
        { "Undo_your_last_action", "Undo your last action" },
        { "What_are_you_trying", "What are you trying to post?" },
        { "You_need_to_enter_a", "You need to enter a subject." },
        { "Your_message_is_blank", "Your message is blank. Please enter a message." },
        { "_nYou_cannot_post_right_now_", ".\nYou cannot post right now." },
        { "_nYou_cannot_post_this_message", ".\nYou cannot post this message." },
        { "_nYou_cannot_post_this_message1", ".\nYou cannot post this message." },
        { "cbFont", "Font" },
        { "cbFontSize", "Font Size" },
    };
}
