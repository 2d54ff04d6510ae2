/*
 * Holds a single English text for closing a tab, returned by key from a shared static array.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ChromeTabbedPane.
 */
public class ChromeTabbedPane_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "close_this_tab", "Close this tab" },
    };
}
