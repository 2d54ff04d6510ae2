/*
 * Holds English labels for the configuration login dialog: domain, login ID, password, the
 * remember options, and skipping the dialog in future.
 */
package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.LoginDlg. */
public class LoginDlg_en extends ListResourceBundle {
    /**
     * Several keys carry a 1 suffix, such as Cancel1 and OK1, so lookups must use those exact
     * names. Plain Cancel or OK is not defined in this bundle.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "Cancel1", "Cancel" },
            { "Config_Login", "Config Login" },
            { "Could_not_save_data_for_next_", "Could not save data for next " },
            { "Domain_", "Domain: " },
            { "OK1", "OK" },
            { "Remember_ID_", "Remember ID: " },
            { "Skip_this_dialog_in_future", "Skip this dialog in future" },
            { "_Login_ID_1", "Login ID:" },
            { "_Password_1", "Password:" },
            { "_Remember_password_", "Remember password: " },
        };
    }
}
