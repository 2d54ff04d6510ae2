/*
 * Holds two English progress texts, for retrieving icons and for saving them, served by key from a
 * shared static array.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.CustomIcon.
 */
public class CustomIcon_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Retrieving_Icons", "Retrieving Icons" },
        { "Saving_Icons", "Saving Icons" },
    };
}
