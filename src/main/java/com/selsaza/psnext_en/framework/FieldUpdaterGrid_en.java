/*
 * Maps short column keys to English headers for source and target category and field, plus a
 * summary column, e.g. TargFieldCol to Target Field.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.FieldUpdaterGrid.
 */
public class FieldUpdaterGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "FromCategCol", "From Category" },
        { "FromFieldCol", "From Field" },
        { "SummaryCol", "Summary" },
        { "TargCategCol", "Target Category" },
        { "TargFieldCol", "Target Field" },
    };
}
