/*
 * Defines an empty English bundle; every key goes to the parent bundle, if any.
 */
package com.selsaza.psnext_en.client;

import java.util.ListResourceBundle;

/** English texts of client.ShortcutPanel. */
public class ShortcutPanel_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {

        };
    }
}
