/*
 * Supplies the four button captions as a key-to-text table through getContents, which returns the
 * shared static array itself rather than a copy.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.TextAreaDialog.
 */
public class TextAreaDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "Help", "Help" },
        { "OK", "OK" },
    };
}
