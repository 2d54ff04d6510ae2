/*
 * Holds one English text with two slots, {0} and {1}, for status bar text. If formatted, a and b
 * give "Status bar text a b".
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.LocalizableString.
 */
public class LocalizableString_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Status_bar_text_0_1", "Status bar text {0} {1}" },
    };
}
