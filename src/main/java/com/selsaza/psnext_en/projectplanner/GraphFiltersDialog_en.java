/*
 * Provides button, tooltip, column and message texts for the graph filters dialog through
 * ListResourceBundle, which reads the pairs from getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GraphFiltersDialog.
 */
public class GraphFiltersDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys with dotted paths such as fldOther.dlgGraphFilters.Category are plain strings to the
     * bundle; the dots create no nesting.
     */
    static final Object[][] contents = {
        { "", "" },
        { "Cancel", "Cancel" },
        { "Category", "Category" },
        { "Delete_Tip", "Delete" },
        { "Duplicate_categories_found_", "Duplicate categories found" },
        { "Field", "Field" },
        { "Graph_Filters", "Graph Filters" },
        { "InsertBefore_Tip", "Insert Before" },
        { "OK", "OK" },
        { "_Help", "Help" },
        { "_Name_", "Name" },
        { "fldOther.dlgGraphFilters.Category", "Category" },
        { "fldOther.dlgGraphFilters.Filter", "Filter" },
    };
}
