/*
 * Maps the named item list dialog's button and action keys to English labels.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.NamedItemListDialog.
 */
public class NamedItemListDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "Copy" and "_Copy" are separate keys with the same value "Copy"; changing the text for one
     * key does not change the other.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "Copy", "Copy" },
        { "Help", "Help" },
        { "OK", "OK" },
        { "_Copy", "Copy" },
        { "_Delete", "Delete" },
        { "_New", "New" },
        { "View", "View" },
        { "_Edit", "Edit" },
    };
}
