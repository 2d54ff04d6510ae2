/*
 * Supplies one English label, Spreadsheet Style, under the key Spreadsheet_Style; any other key
 * falls through to a parent bundle or fails.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.DefaultWithGridPreferenceItem.
 */
public class DefaultWithGridPreferenceItem_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Spreadsheet_Style", "Spreadsheet Style" },
    };
}
