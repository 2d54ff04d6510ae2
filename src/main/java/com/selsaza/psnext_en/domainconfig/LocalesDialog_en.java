/*
 * Supplies English labels for the language options dialog.
 */
package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.LocalesDialog. */
public class LocalesDialog_en extends ListResourceBundle {
    /**
     * Force_format_0_1_ takes two slots, so MessageFormat with fr and FR gives "Force format fr
     * FR: ". Language_Options_0 holds a literal 0 and not a slot.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "Cancel", "Cancel" },
            { "Force_format_0_1_", "Force format {0} {1}: " },
            { "Language_Options_0", "Language Options 0" },
            { "Languages_available_", "Languages available: " },
            { "No_Locales_selected", "No Locales selected" },
            { "OK", "OK" },
            { "Save_Language_options", "Save Language options" },
        };
    }
}
