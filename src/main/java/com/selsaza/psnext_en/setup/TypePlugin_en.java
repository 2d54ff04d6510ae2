/*
 * English labels, tooltips and usage message for the type plugin's New, Copy, Edit, Delete and
 * Inspect actions.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/**
 * English strings of setup.TypePlugin.
 */
public class TypePlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Shared static array returned by getContents. "Type_1_is_used_in_0_" puts argument 1 first:
     * with arguments "Project" and "Cost" it reads "Type Cost is used in Project".
     */
    static final Object[][] contents = {
        { "Automatically_add_all_referenced", "Automatically add all referenced" },
        { "Copy_an_existing_item", "Copy an existing item" },
        { "Create_a_new_item", "Create a new item" },
        { "Delete_a_currently_existing", "Delete a currently existing" },
        { "Edit_a_currently_existing", "Edit a currently existing" },
        { "Type", "Type" },
        { "Type1", "New Type" },
        { "Type_1_is_used_in_0_", "Type {1} is used in {0}" },
        { "Types", "Types" },
        { "View_a_currently_existing", "View a currently existing" },
        { "_Copy", "Copy" },
        { "_Delete", "Delete" },
        { "_Edit_", "Edit" },
        { "_Inspect", "Inspect" },
        { "_New_", "New" },
    };
}
