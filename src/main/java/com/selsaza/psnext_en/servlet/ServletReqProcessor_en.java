/*
 * Holds one English error prefix, Error_occurred_while_getting; getContents rebuilds it on each
 * call, but ListResourceBundle reads it only once.
 */
package com.selsaza.psnext_en.servlet;

import java.util.ListResourceBundle;

/** English texts of servlet.ServletReqProcessor. */
public class ServletReqProcessor_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "Error_occurred_while_getting", "Error occurred while getting" },
        };
    }
}
