/*
 * Supplies English texts for a dialog that checks a file out to a local path with a reason,
 * optionally without a local copy, and asks before overwriting an existing file.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumCheckoutDialog.
 */
public class ForumCheckoutDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Check_Out_0 and Are_you_sure_you_wish_to_overwrite_0 each take one slot for the file name or
     * path. Don_t_get_local_copy contains an apostrophe, which MessageFormat would treat as a
     * quote mark, so it shows as written only when used without formatting.
     */
    static final Object[][] contents = {
        { "Access_to_the_path_you_specified", "Access to the path you specified" },
        { "Are_you_sure_you_wish_to_overwrite_0", "Are you sure you wish to overwrite {0}" },
        { "Browse_", "Browse..." },
        { "Cancel", "Cancel" },
        { "Check_Out", "Check Out" },
        { "Check_Out_0", "Check Out {0}" },
        { "Checking_out_file_", "Checking out file..." },
        { "Checkout_Btn", "Checkout" },
        { "Checkout_Open_Btn", "Checkout Open" },
        { "Confirm_overwrite", "Confirm overwrite" },
        { "Don_t_get_local_copy", "Don't get a local copy" },
        { "Help", "Help" },
        { "One_or_more_errors_occurred", "One or more errors occurred" },
        { "PSNext_was_interrupted_during", "The program was interrupted during" },
        { "Reason_", "Reason:" },
        { "The_path_you_specified_could", "The path you specified could" },
        { "The_path_you_specified_is", "The path you specified is" },
        { "To_", "To:" },
        { "You_have_not", "You have not" },
        { "You_must_specify_a_filename_", "You must specify a filename:" },
        { "tfReason", "Reason" },
        { "tfTo", "To" },
    };
}
