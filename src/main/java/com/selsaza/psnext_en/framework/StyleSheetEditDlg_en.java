/*
 * Supplies English labels and validation messages for the style editing dialog, as a list-based
 * resource bundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.StyleSheetEditDlg.
 */
public class StyleSheetEditDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The label for the name field uses the key NameLabel. The_name_0_is_already takes the
     * clashing name: with Bold it reads "The name Bold is already used by another style."
     */
    static final Object[][] contents = {
        { "Condition", "Condition" },
        { "Edit_Style", "Edit Style" },
        { "Folder_", "Folder" },
        { "Help", "Help" },
        { "NameLabel", "Name" },
        { "OK", "OK" },
        { "Properties", "Properties" },
        { "Style", "Style" },
        { "The_name_0_is_already", "The name {0} is already used by another style." },
        { "You_must_name_your_Style", "You must name your Style" },
        { "Cancel", "Cancel" },
        { "Close", "Close" },
    };
}
