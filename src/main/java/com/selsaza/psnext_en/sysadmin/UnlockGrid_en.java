/*
 * Supplies English texts for three keys as a list resource bundle, with each key mapped to text of
 * the same wording.
 */
package com.selsaza.psnext_en.sysadmin;

import java.util.ListResourceBundle;

/** English texts of sysadmin.UnlockGrid. */
public class UnlockGrid_en extends ListResourceBundle {
    protected Object[][] getContents() {
        // A fresh array is built on every call, and ListResourceBundle reads it when it first
        // needs a lookup.
        return new Object[][] {
            { "Name", "Name" },
            { "Type", "Type" },
            { "Unlock", "Unlock" },
        };
    }
}
