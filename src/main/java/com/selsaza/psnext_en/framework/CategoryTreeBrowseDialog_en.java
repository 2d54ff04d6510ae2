/*
 * Gives English labels for buttons such as Cancel, Find and OK, plus a message for when nothing is
 * found.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.CategoryTreeBrowseDialog.
 */
public class CategoryTreeBrowseDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The not-found value wraps {0} in escaped double quotes, so searching for Alpha shows No item
     * could be found for "Alpha".
     */
    static final Object[][] contents = {
        { "Browse_Categories", "Browse Categories" },
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "FindBtn", "Find" },
        { "Help", "Help" },
        { "No_item_could_be_found_for", "No item could be found for \"{0}\"." },
        { "OK", "OK" },
        { "PSNext", "The program" },
    };
}
