/*
 * Gives English text for the item list dialog's title and its OK, Cancel and Help buttons.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ItemListDialog.
 */
public class ItemListDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Order of the pairs does not matter, because ListResourceBundle hashes them by key on first
     * use.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "Item_List", "Item List" },
        { "OK", "OK" },
    };
}
