/*
 * A one-entry English table that maps the key Set to the same word, read by ListResourceBundle
 * through getContents on its first lookup.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ViewPreferences.
 */
public class ViewPreferences_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Set", "Set" },
    };
}
