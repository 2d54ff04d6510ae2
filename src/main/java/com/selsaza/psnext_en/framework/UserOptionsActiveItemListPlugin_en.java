/*
 * Supplies English button labels and the deletion confirmation text for the list of option sets,
 * as a list-based resource bundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.UserOptionsActiveItemListPlugin.
 */
public class UserOptionsActiveItemListPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Are_you_sure_you_wish_to_delete ends with a space, and _nThis_is_permanent_and begins with
     * "?" and a newline. Joined around a name such as Layout1, they give "Are you sure you wish to
     * delete Layout1?" followed by a line about permanence.
     */
    static final Object[][] contents = {
        { "Are_you_sure_you_wish_to_delete", "Are you sure you wish to delete " },
        { "Cannot_create_a_new_layout", "Cannot create a new layout" },
        { "Confirm_Option_Deletion", "Confirm Option Deletion" },
        { "Copy", "Copy" },
        { "Delete", "Delete" },
        { "Edit_", "Edit" },
        { "Import_", "Import" },
        { "New_", "New" },
        { "Rename_", "Rename" },
        { "Set_Active", "Set Active" },
        { "_nThis_is_permanent_and", "?\nThis is permanent and cannot be undone." },
    };
}
