/*
 * Provides one English text, under the key Null_database, through the standard list resource
 * bundle lookup.
 */
package com.selsaza.psnext_en.sysadmin;

import java.util.ListResourceBundle;

/** English texts of sysadmin.UserSocketInfo. */
public class UserSocketInfo_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "Null_database", "Null database" },
        };
    }
}
