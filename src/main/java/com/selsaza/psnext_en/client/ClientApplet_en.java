/*
 * Holds the English texts of the client screens as a ListResourceBundle, which returns each text
 * by its key.
 */
package com.selsaza.psnext_en.client;

import java.util.ListResourceBundle;

/** English texts of client.ClientApplet. */
public class ClientApplet_en extends ListResourceBundle {
    protected Object[][] getContents() {
        // Each row is a key followed by its English text.
        return new Object[][] {
            { "Copyright_c_Selsaza_Corp_", "Copyright c the vendor: " },
            { "Multi_session_error", "Multi session error" },
            { "WARNING_You_exited_PSNext", "WARNING You exited the program" },
            { "offline_error", "Offline error" },
        };
    }
}
