/*
 * Maps OK, Cancel and _Help to English button labels for a single-input dialog, served from a
 * shared static array.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.SingleInputDialog.
 */
public class SingleInputDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "OK", "OK" },
        { "_Help", "Help" },
    };
}
