/*
 * Maps the item list panel's button keys and the matching description sentences to English text.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ItemListPanel.
 */
public class ItemListPanel_en extends ListResourceBundle
{
    /**
     * Returns the shared static array itself; ListResourceBundle reads it once on the first
     * lookup, so changing the array later has no effect on an already loaded bundle.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Short keys and description keys are separate entries, e.g. "_Copy" yields "Copy" while
     * "Copy_an_existing_item" yields the full sentence.
     */
    static final Object[][] contents = {
        { "Items", "Items" },
        { "Move_Down", "Move Down" },
        { "Move_Up", "Move Up" },
        { "_Copy", "Copy" },
        { "_Delete", "Delete" },
        { "_Edit_", "Edit" },
        { "_Inspect", "Inspect" },
        { "_New_", "New" },
        { "Copy_an_existing_item", "Copy an existing item" },
        { "Create_a_new_item", "Create a new item" },
        { "Delete_a_currently_existing", "Delete a currently existing" },
        { "Edit_a_currently_existing", "Edit a currently existing" },
        { "Move_DownDescription", "Move Down Description" },
        { "Move_UpDescription", "Move Up Description" },
        { "View_a_currently_existing", "View a currently existing" },
    };
}
