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

    static final Object[][] contents = {
        { "Apply", "Apply" },
        { "Cancel", "Cancel" },
        { "FooterNameExists", "Footer Name Exists" },
        { "FooterTitle", "Footer Title" },
        { "HeaderNameExists", "Header Name Exists" },
        { "HeaderTitle", "Header Title" },
        { "Help", "Help" },
        { "NewFooterName", "New Footer Name" },
        { "NewHeaderName", "New Header Name" },
        { "OK", "OK" },
        { "SaveHeader", "Save Header" },
        { "UseCustomFooter", "Use Custom Footer" },
        { "UseCustomHeader", "Use Custom Header" },
        { "UsePredefinedFooter", "Use Predefined Footer" },
        { "UsePredefinedHeader", "Use Predefined Header" },
        { "_none_", "None: " },
    };
}
