/*
 * Supplies English texts for a progress status bar with a cancel button and a cancel confirmation.
 */
package com.selsaza.psnext_en.client;

import java.util.ListResourceBundle;

/** English texts of client.ProgressStatusBar. */
public class ProgressStatusBar_en extends ListResourceBundle {
    protected Object[][] getContents() {
        // bCanel maps to Cancel; the three label keys map to empty strings, so they resolve
        // without error and show no text.
        return new Object[][] {
            { "Are_you_sure_you_wish_to_cancel", "Are you sure you wish to cancel" },
            { "Cancel_Current_Action", "Cancel Current Action" },
            { "Confirm_Cancel", "Confirm Cancel" },
            { "Waiting_for_Cancel_to_take", "Waiting for Cancel to take" },
            { "bCanel", "Cancel" },
            { "labelStartedAnimation", "" },
            { "labelStatus", "" },
            { "labelStopped", "" },
        };
    }
}
