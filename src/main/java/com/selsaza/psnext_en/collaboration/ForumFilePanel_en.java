/*
 * Holds the English texts for a file panel in the collaboration area: tooltips, HTML headings,
 * check-in and check-out warnings and size labels. Many values are pieces of HTML, which Swing
 * renders when text begins with <html>, and an opening tag in one entry is closed in another.
 * Values with {0} and {1} are message patterns; for example, file_k_ with the name report.pdf and
 * the size 12 reads report.pdf (12 KB).
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumFilePanel.
 */
public class ForumFilePanel_en extends ListResourceBundle
{
    /**
     * The bundle reads this array once per instance and caches the map it builds, so later edits
     * to the array rows are not seen by lookups.
     */
    @Override
    protected Object[][] getContents()
    {
        // Returns the shared static array itself, so every instance of this bundle reads the same
        // rows.
        return contents;
    }

    /**
     * Leading and trailing spaces in several values, such as the one for _B_on_B_, are part of the
     * text and are the only separation these pieces get from the text they are joined to. Keys
     * with numeric suffixes hold the same text but remain separate keys, so removing one breaks
     * only the lookups that use it. If these values pass through MessageFormat, a single quote
     * must be written as two quotes to appear.
     */
    static final Object[][] contents = {
        { "Access_restricted", "{0} (Access restricted)" },
        { "Access_to_doc_restricted", "Access to doc restricted" },
        { "Are_you_sure_you_wish", "Are you sure you wish" },
        { "Cant_checkout_Tip", "Cant checkout" },
        { "Change_document_state_", "Change document state:" },
        { "Checkout_Reason_", "Checkout Reason:" },
        { "Confirm_overwrite", "Confirm overwrite" },
        { "Description", "Description" },
        { "Document_type_", "Document type:" },
        { "Edit_File_Description", "Edit File Description" },
        { "Exception_sending_work_flow", "Exception sending work flow" },
        { "File_Open_Desc", "Open the file" },
        { "File_not_loaded", "File not loaded" },
        { "KEY2", "KEY" },
        { "Since_it_was_loaded_this", "Since it was loaded this" },
        { "Since_it_was_loaded_this1", "Since it was loaded this" },
        { "Since_it_was_loaded_this2", "Since it was loaded this" },
        { "Since_it_was_loaded_this3", "Since it was loaded this" },
        { "Since_it_was_loaded_this4", "Since it was loaded this" },
        { "This_file_appears_to_have", "This file appears to have" },
        { "This_file_could_not_be_found_", "This file could not be found:" },
        { "This_file_could_not_be_found_1", "This file could not be found" },
        { "This_file_could_not_be_found_2", "This file could not be found" },
        { "This_file_has_been_checked", "This file has been checked" },
        { "This_file_is_currently_locked", "This file is currently locked" },
        { "This_file_is_currently_locked1", "This file is currently locked" },
        { "This_file_is_currently_locked2", "This file is currently locked" },
        { "_BR_Reason_FONT_HTML_", "<br>Reason:</font></html>" },
        { "_B_B_HTML_", "</b></b></html>" },
        { "_B_on_B_", " <b>on</b> " },
        { "_B_on_B_1", " <b>on</b> " },
        { "_HTML_1", "</html>" },
        { "_HTML_B_Can_t_Check", "<html><b>Cannot Check Out</b></html>" },
        { "_HTML_B_Can_t_Check1", "<html><b>Cannot Check Out: checked out by <b>" },
        { "_HTML_B_Check_In_B_", "<html><b>Check In</b></html>" },
        { "_HTML_B_Check_Out_B_", "<html><b>Check Out</b></html>" },
        { "_HTML_B_History_B", "<html><b>History</b></html>" },
        { "_HTML_B_Open_B_", "<html><b>Open</b></html>" },
        { "_HTML_B_Originally", "<html><b>Originally posted by</b> {0}</html>" },
        { "_HTML_B_Posted_by_B_", "<html><b>Posted by</b> {0}</html>" },
        { "_HTML_B_Posted_by_B_1", " <b>posted by</b> " },
        { "_HTML_B_Posted_by_start", "<html><b>Version</b> " },
        { "_HTML_B_Posted_on_B_", "<html><b>Posted on</b> " },
        { "_HTML_B_Responsible_B_HTML_", "<html><b>Responsible:</b></html>" },
        { "_HTML_B_Save_As_B", "<html><b>Save As</b></html>" },
        { "_HTML_B_State_FONT_COLOR_1111DD_", "<html><b>State:</b> <font color=\"#1111DD\">{0}</font> ({1})</html>" },
        { "_HTML_FONT_COLOR", "<html><font color=\"#CC0000\">Checked out by " },
        { "_You_cannot_check_in_this", " You cannot check in this" },
        { "_You_cannot_check_out_this", " You cannot check out this" },
        { "_You_cannot_edit_the_file", " You cannot edit the file" },
        { "_Your_action_has_been_aborted_", " Your action has been aborted:" },
        { "_Your_action_has_been_aborted_1", " Your action has been aborted" },
        { "_Your_action_has_been_aborted_2", " Your action has been aborted" },
        { "_Your_action_has_been_aborted_3", " Your action has been aborted" },
        { "file_bytes_", "{0} ({1} bytes)" },
        { "file_k_", "{0} ({1} KB)" },
        { "in_this_file_right_now_You", "In this file right now You" },
        { "out_this_file_right_now_You", "Out this file right now You" },
        { "since_you_started_PSNext_or", "Since you started The program or" },
        { "since_you_started_PSNext_or1", "Since you started The program or" },
        { "since_you_started_PSNext_or2", "Since you started The program or" },
        { "the_file_properties_right", "The file properties right" },
    };
}
