/*
 * Maps eleven color names, plus a Custom entry and a None entry, to English display text.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ColorUtilities.
 */
public class ColorUtilities_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are matched exactly, so Gray and Grey would be different lookups. The _None_ value ends
     * in a colon and a space.
     */
    static final Object[][] contents = {
        { "Black", "Black" },
        { "Blue", "Blue" },
        { "Custom", "Custom" },
        { "Cyan", "Cyan" },
        { "Gray", "Gray" },
        { "Green", "Green" },
        { "Magenta", "Magenta" },
        { "Orange", "Orange" },
        { "Pink", "Pink" },
        { "Red", "Red" },
        { "White", "White" },
        { "Yellow", "Yellow" },
        { "_None_", "None: " },
    };
}
