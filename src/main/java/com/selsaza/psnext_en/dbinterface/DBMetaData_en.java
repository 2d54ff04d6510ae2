/*
 * Supplies a single English text, a catalog message, in a one-entry ListResourceBundle table.
 */
package com.selsaza.psnext_en.dbinterface;

import java.util.ListResourceBundle;

/** English texts of dbinterface.DBMetaData. */
public class DBMetaData_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "Acatalog_has_been", "Acatalog has been" },
        };
    }
}
