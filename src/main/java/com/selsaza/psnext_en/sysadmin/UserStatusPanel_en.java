/*
 * Supplies ten English texts about stepping between users and about a user filter. Calling
 * getString on a key not listed here throws MissingResourceException unless a parent bundle
 * supplies it.
 */
package com.selsaza.psnext_en.sysadmin;

import java.util.ListResourceBundle;

/** English texts of sysadmin.UserStatusPanel. */
public class UserStatusPanel_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "Active_User", "Active User" },
            { "Next_User", "Next User" },
            { "Previous_User", "Previous User" },
            { "SetUserFilt", "User Filter" },
            { "UserLabel", "User" },
            { "User_Filter_Off", "User Filter Off" },
            { "NextUserTip", "Next User" },
            { "PrevUserTip", "Prev User" },
            { "SetUserFiltTip", "Set a user filter" },
            { "Turn_user_filter_off", "Turn user filter off" },
        };
    }
}
