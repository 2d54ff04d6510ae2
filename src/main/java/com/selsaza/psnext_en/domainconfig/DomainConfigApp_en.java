/*
 * Gives two English texts for the configuration utility application: its title and a message that
 * begins with "Domain Config Utility takes".
 */
package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.DomainConfigApp. */
public class DomainConfigApp_en extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "Domain_Config_Utility_takes", "Domain Config Utility takes" },
            { "PSNext_Configuration_Utility", "The program Configuration Utility" },
        };
    }
}
