/*
 * Maps ten keys to English texts for a password dialog: buttons, password and verify labels, a
 * mismatch message, error labels and a copy option.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.PasswordDlg.
 */
public class PasswordDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Password and PasswordDlg_Title_No_User hold the same text under separate keys.
     */
    static final Object[][] contents = {
        { "Allow_copy", "Allow copy" },
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "Init_error", "Init error" },
        { "OK", "OK" },
        { "OK_error", "OK error" },
        { "Password", "Password" },
        { "PasswordDlg_Title_No_User", "Password" },
        { "Verify_password", "Verify password" },
        { "password_mismatch", "Password mismatch" },
    };
}
