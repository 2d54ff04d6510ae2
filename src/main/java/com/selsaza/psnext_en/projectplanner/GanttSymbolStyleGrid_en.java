/*
 * Maps four lookup keys to their English labels and one validation message; getContents exposes
 * the static table that ListResourceBundle turns into its key lookup.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttSymbolStyleGrid.
 */
public class GanttSymbolStyleGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Field", "Field" },
        { "Field_must_be_of_date_or_double", "Field must be of date or double" },
        { "Line", "Line" },
        { "Symbol", "Symbol" },
    };
}
