/*
 * English texts for the custom email dialog: the batch and triggered titles, field labels and
 * validation messages. ListResourceBundle indexes the static table at the first lookup.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/**
 * English strings of setup.CustomEmailDlg.
 */
public class CustomEmailDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Name_already_exists_n and Name_must_not_be_blank_n end in a newline, so several such
     * messages joined together fall on separate lines. _0_Filter_ fills {0}, so "Loop" gives "Loop
     * Filter".
     */
    static final Object[][] contents = {
        { "Batch_Title", "Batch Email Message" },
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "Confirm_type_change", "Confirm type change" },
        { "Confirm_type_change_title", "Confirm type change title" },
        { "Email_Details_", "Email Details" },
        { "Enabled", "Enabled" },
        { "Filter_is_not_valid", "Filter is not valid" },
        { "Help", "Help" },
        { "Loop_Filter_is_not_valid", "Loop Filter is not valid" },
        { "Name_", "Name" },
        { "Name_already_exists_n", "Name already exists\n" },
        { "Name_must_not_be_blank_n", "Name must not be blank\n" },
        { "No_email_details", "No email details" },
        { "No_trigger_specified", "No trigger specified" },
        { "OK", "OK" },
        { "Trigger(s)_", "Trigger(s)" },
        { "Triggered_Title", "Triggered Email Message" },
        { "Type_", "Type" },
        { "_0_Filter_", "{0} Filter" },
    };
}
