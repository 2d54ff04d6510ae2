/*
 * Holds English text for two keys; the static table is handed to ListResourceBundle, which copies
 * its rows into a lookup map once.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.DeleteAction.
 */
public class DeleteAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Delete", "Delete" },
        { "Delete_an_item", "Delete an item" },
    };
}
