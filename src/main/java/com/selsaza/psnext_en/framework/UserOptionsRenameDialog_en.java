/*
 * Supplies English labels and validation messages for the dialog that renames an option set.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.UserOptionsRenameDialog.
 */
public class UserOptionsRenameDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * JustName_ and New_name_ are separate captions. You_need_to_enter_a_non_blank rejects an
     * empty name, and That_name_is_already_being covers a duplicate name.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "JustName_", "Name" },
        { "New_name_", "New name" },
        { "OK", "OK" },
        { "Original_name_", "Original name" },
        { "Rename", "Rename" },
        { "That_name_is_already_being", "That name is already being" },
        { "You_need_to_enter_a_non_blank", "You need to enter a name that is not blank." },
        { "Invalid_Name", "Invalid Name" },
    };
}
