/*
 * Holds only the English word User for the sample user.
 */
package com.selsaza.psnext_en.sysadmin;

import java.util.ListResourceBundle;

/** English texts of sysadmin.SampleUser. */
public class SampleUser_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "User", "User" },
        };
    }
}
