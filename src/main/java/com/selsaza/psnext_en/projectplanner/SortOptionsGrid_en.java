/*
 * Maps two grid column keys to English headings; other keys are answered by the parent bundle or
 * raise MissingResourceException.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SortOptionsGrid.
 */
public class SortOptionsGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Ascending", "Ascending" },
        { "Field", "Field" },
    };
}
