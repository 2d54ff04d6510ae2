/*
 * English labels, title and validation messages of the password dialog, covering old, new and
 * verified passwords and a forced change at login.
 */
package com.selsaza.psnext_en.sysadmin;

import java.util.ListResourceBundle;

/** English texts of sysadmin.PasswordDlg. */
public class PasswordDlg_en extends ListResourceBundle {
    protected Object[][] getContents() {
        // PasswordDlg_Title_0 fills {0}: "admin" gives "Password of admin".
        // PasswordDlg_Title_No_User is the plain title with nothing to insert.
        return new Object[][] {
            { "Cancel", "Cancel" },
            { "Force_password_change_on_login", "Force password change on login" },
            { "Help", "Help" },
            { "Init_error", "Init error" },
            { "OK", "OK" },
            { "OK_error", "OK error" },
            { "Old_Password", "Old Password" },
            { "Password", "Password" },
            { "PasswordDlg_Title_0", "Password of {0}" },
            { "PasswordDlg_Title_No_User", "Password" },
            { "Verify_password", "Verify password" },
            { "old_password_mismatch", "Old password mismatch" },
            { "oldpassword_must_not_be_blank", "Oldpassword must not be blank" },
            { "password1_must_not_be_blank", "Password1 must not be blank" },
            { "password2_must_not_be_blank", "Password2 must not be blank" },
            { "password_mismatch", "Password mismatch" },
        };
    }
}
