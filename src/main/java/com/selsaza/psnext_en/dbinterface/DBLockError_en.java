/*
 * Gives English texts for a save refused because the data is locked, naming the lock holder or an
 * unknown user.
 */
package com.selsaza.psnext_en.dbinterface;

import java.util.ListResourceBundle;

/** English texts of dbinterface.DBLockError. */
public class DBLockError_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "The_data_that_you_re", "The data that you are saving is locked by {0}" },
            { "_unknown_user_", "Unknown user: " },
        };
    }
}
