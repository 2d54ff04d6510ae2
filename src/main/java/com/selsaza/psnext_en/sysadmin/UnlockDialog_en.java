/*
 * English labels of the unlock dialog: object groups such as projects, resources, users and cost
 * items, a select all or none choice, and its buttons.
 */
package com.selsaza.psnext_en.sysadmin;

import java.util.ListResourceBundle;

/** English texts of sysadmin.UnlockDialog. */
public class UnlockDialog_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "Cancel", "Cancel" },
            { "Cost_Items", "Cost Items" },
            { "Help", "Help" },
            { "Others", "Others" },
            { "Projects", "Projects" },
            { "Resources", "Resources" },
            { "Select_All_None", "Select All None" },
            { "Unlock", "Unlock" },
            { "Users", "Users" },
        };
    }
}
