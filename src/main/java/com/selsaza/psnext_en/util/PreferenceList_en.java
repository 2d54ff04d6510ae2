/*
 * Supplies English texts for a preference list. CannotDeleteMsg takes an item name in {0}, so
 * Draft gives "Draft" cannot be deleted.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.PreferenceList.
 */
public class PreferenceList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "CannotDeleteMsg", "\"{0}\" cannot be deleted." },
        { "Copy", "Copy" },
        { "Item", "Item" },
    };
}
