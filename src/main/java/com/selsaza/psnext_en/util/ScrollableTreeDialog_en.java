/*
 * Holds English OK, Cancel and help labels for a scrolling tree dialog; the help key is _Help, not
 * Help.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ScrollableTreeDialog.
 */
public class ScrollableTreeDialog_en extends ListResourceBundle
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
