/*
 * Supplies the single English text "All" through a one-entry ListResourceBundle table.
 */
package com.selsaza.psnext_en.dbinterface;

import java.util.ListResourceBundle;

/** English texts of dbinterface.LockablePO. */
public class LockablePO_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "All", "All" },
        };
    }
}
