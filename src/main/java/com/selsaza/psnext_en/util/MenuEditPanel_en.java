/*
 * Holds a single English text, Menu, under the key Menu, returned from a shared static array.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.MenuEditPanel.
 */
public class MenuEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Menu", "Menu" },
    };
}
