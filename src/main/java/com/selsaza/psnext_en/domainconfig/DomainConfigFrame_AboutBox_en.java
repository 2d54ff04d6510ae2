package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.DomainConfigFrame_AboutBox. */
public class DomainConfigFrame_AboutBox_en extends ListResourceBundle {
    /**
     * The text for Product_Name is Domain Configuration rather than the words of the key, and
     * Property_Name shows only Property. Callers must still look up these keys as they are
     * spelled.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "About", "About" },
            { "All_Rights_Reserved", "All Rights Reserved" },
            { "Client_Environment_", "Client Environment: " },
            { "Config_path", "Config path" },
            { "Copyright", "Copyright" },
            { "Environment", "Environment" },
            { "OK", "OK" },
            { "Product", "Product" },
            { "Product_Name", "Domain Configuration" },
            { "Property_Name", "Property" },
            { "Save_To_File_", "Save To File: " },
            { "Selsaza_Corporation", "The vendor Corporation" },
            { "Server_Environment_", "Server Environment: " },
            { "Value", "Value" },
            { "Version", "Version" },
        };
    }
}
