/*
 * Gives the English texts of a dialog that edits either a header or a footer. Header and Footer
 * keys match each other for titles, name prompts, name-exists messages and the custom or
 * predefined choice.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.HeaderEditDialogWithPredefined.
 */
public class HeaderEditDialogWithPredefined_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Every Header key here has a Footer counterpart. The key _none_ is lower case, and because
     * lookups are case-sensitive, asking for _None_ would not find it.
     */
    static final Object[][] contents = {
        { "Apply", "Apply" },
        { "Cancel", "Cancel" },
        { "FooterNameExists", "Footer Name Exists" },
        { "FooterTitle", "Footer" },
        { "HeaderNameExists", "Header Name Exists" },
        { "HeaderTitle", "Header" },
        { "Help", "Help" },
        { "NewFooterName", "Name of the new footer:" },
        { "NewHeaderName", "Name of the new header:" },
        { "OK", "OK" },
        { "SaveHeader", "Save..." },
        { "UseCustomFooter", "Use Custom Footer" },
        { "UseCustomHeader", "Use Custom Header" },
        { "UsePredefinedFooter", "Use Predefined Footer" },
        { "UsePredefinedHeader", "Use Predefined Header" },
        { "_none_", "None: " },
    };
}
