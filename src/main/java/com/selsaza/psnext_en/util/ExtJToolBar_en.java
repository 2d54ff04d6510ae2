/*
 * Maps three toolbar item kinds (a separator, a spacer and a dynamic spacer) to English names,
 * each key read exactly as written.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ExtJToolBar.
 */
public class ExtJToolBar_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Dynamic_Spacer", "Dynamic Spacer" },
        { "Separator", "Separator" },
        { "Spacer", "Spacer" },
    };
}
