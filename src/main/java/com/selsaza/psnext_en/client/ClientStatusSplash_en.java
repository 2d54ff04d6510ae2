/*
 * Supplies one English label, Initializing: with a trailing space, so the caller's text can follow
 * it directly.
 */
package com.selsaza.psnext_en.client;

import java.util.ListResourceBundle;

/** English texts of client.ClientStatusSplash. */
public class ClientStatusSplash_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "Initializing_", "Initializing: " },
        };
    }
}
