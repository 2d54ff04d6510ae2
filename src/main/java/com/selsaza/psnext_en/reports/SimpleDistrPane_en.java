/*
 * Maps two column-header keys to their English captions for a distribution pane.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.SimpleDistrPane.
 */
public class SimpleDistrPane_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The keys end in Col but the values drop it, because lookups match only the left string.
     */
    static final Object[][] contents = {
        { "CategoryCol", "Category" },
        { "FieldCol", "Field" },
    };
}
