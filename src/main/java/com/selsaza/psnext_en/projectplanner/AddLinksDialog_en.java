/*
 * Supplies English button labels, titles and partial messages for the dialog that adds predecessor
 * and successor links.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.AddLinksDialog.
 */
public class AddLinksDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys such as "AddPredBtn" keep their abbreviations in the text, giving "Add Pred" and "Add
     * Succ", and "Add_Links_To_01" keeps its digits.
     */
    static final Object[][] contents = {
        { "AddPredBtn", "Add Pred" },
        { "AddSuccBtn", "Add Succ" },
        { "Add_Links_To", "Add Links To" },
        { "Add_Links_To_01", "Add Links To 01" },
        { "Circular_link_is", "Circular link is" },
        { "Close", "Close" },
        { "Help", "Help" },
        { "In_the_spreadsheet", "In the spreadsheet" },
        { "Some_links_were", "Some links were" },
    };
}
