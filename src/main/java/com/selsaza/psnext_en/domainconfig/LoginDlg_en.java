package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.LoginDlg. */
public class LoginDlg_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "Cancel1", "Cancel1" },
            { "Config_Login", "Config Login" },
            { "Could_not_save_data_for_next_", "Could not save data for next " },
            { "Domain_", "Domain: " },
            { "OK1", "OK1" },
            { "Remember_ID_", "Remember ID: " },
            { "Skip_this_dialog_in_future", "Skip this dialog in future" },
            { "_Login_ID_1", "Login ID {1}" },
            { "_Password_1", "Password {1}" },
            { "_Remember_password_", "Remember password: " },
        };
    }
}
