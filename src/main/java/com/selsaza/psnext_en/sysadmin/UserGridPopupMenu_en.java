/*
 * Holds the English texts for clearing locks: two menu labels, a confirmation question and a count
 * message. The count message's {0} takes a number, so 4 gives "4 locks cleared."
 */
package com.selsaza.psnext_en.sysadmin;

import java.util.ListResourceBundle;

/** English texts of sysadmin.UserGridPopupMenu. */
public class UserGridPopupMenu_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "Clear_Locks", "Clear Locks" },
            { "Clearing_locks_may_result", "Clearing locks may result in lost changes if the users are still editing. Clear the locks of the selected users?" },
            { "_0_locks_cleared_", "{0} locks cleared." },
            { "Clear_Locks1", "Clear Locks" },
        };
    }
}
