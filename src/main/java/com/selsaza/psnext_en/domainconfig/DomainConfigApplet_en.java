/*
 * Holds the English texts of the domain configuration screens as a ListResourceBundle that returns
 * each text by its key.
 */
package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.DomainConfigApplet. */
public class DomainConfigApplet_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "Copyright_c_Selsaza_Corp_", "Copyright c the vendor: " },
            { "WARNING_You_exited_Config", "WARNING You exited Config" },
        };
    }
}
