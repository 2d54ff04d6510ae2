/*
 * Supplies the English title and button labels of the submittal search dialog as key/value pairs
 * read through getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SubmittalSearchDialog.
 */
public class SubmittalSearchDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Pairs are found by key, not by position, so their order here does not matter.
     */
    static final Object[][] contents = {
        { "CloseBtn", "Close" },
        { "HelpBtn", "Help" },
        { "SearchBtn", "Search" },
        { "SubmitSearchTitle", "Submittal Search" },
    };
}
