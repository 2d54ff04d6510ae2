/*
 * English labels and tooltips for the category tree editor, covering the clipboard, insert, indent
 * and delete actions. ListResourceBundle builds its lookup map from the static table at the first
 * lookup.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/**
 * English strings of setup.CategoryTreeDefinitionPlugin.
 */
public class CategoryTreeDefinitionPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys that differ only in case, such as Delete and delete or Insert_after and insert_after,
     * are separate entries because lookup is case-sensitive. Indent1 and Outdent1 hold the longer
     * tooltip texts.
     */
    static final Object[][] contents = {
        { "Blank_names_are_not_allowed_", "Blank names are not allowed" },
        { "Clear", "Clear" },
        { "Copy", "Copy" },
        { "Cut", "Cut" },
        { "Delete", "Delete" },
        { "Indent", "Indent" },
        { "Indent1", "Indent the selected item" },
        { "Insert_after", "Insert after" },
        { "Insert_before", "Insert before" },
        { "Outdent", "Outdent" },
        { "Outdent1", "Outdent the selected item" },
        { "Paste", "Paste" },
        { "Paste_data_from_the_clipboard", "Paste data from the clipboard" },
        { "Select_All", "Select All" },
        { "Select_all_of_the_items", "Select all of the items" },
        { "copy_data_to_the_clipboard", "Copy data to the clipboard" },
        { "cut_data_to_the_clipboard", "Cut data to the clipboard" },
        { "delete", "Delete" },
        { "insert_after", "Insert after" },
        { "insert_before", "Insert before" },
    };
}
