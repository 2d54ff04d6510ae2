package com.selsaza.psnext_en.sysadmin;

import java.util.ListResourceBundle;

/** English texts of sysadmin.UserStatusPanel. */
public class UserStatusPanel_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "Active_User", "Active User" },
            { "Next_User", "Next User" },
            { "Previous_User", "Previous User" },
            { "SetUserFilt", "SetUserFilt" },
            { "UserLabel", "UserLabel" },
            { "User_Filter_Off", "User Filter Off" },
        };
    }
}
