package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ItemListPanel.
 */
public class ItemListPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Items", "Items" },
        { "Move_Down", "Move Down" },
        { "Move_Up", "Move Up" },
        { "_Copy", "Copy" },
        { "_Delete", "Delete" },
        { "_Edit_", "Edit" },
        { "_Inspect", "Inspect" },
        { "_New_", "New" },
    };
}
