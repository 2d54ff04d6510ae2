/*
 * Provides English button and option labels for the style selector dialog.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.StyleSelectorDlg.
 */
public class StyleSelectorDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Flat, Folder and Hierarchical are the view choices. The remaining rows label the dialog's
     * buttons, its title and its name field.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "Flat", "Flat" },
        { "Folder", "Folder" },
        { "Help", "Help" },
        { "Hierarchical", "Hierarchical" },
        { "Name", "Name" },
        { "OK", "OK" },
        { "Style_Selector", "Style Selector" },
    };
}
