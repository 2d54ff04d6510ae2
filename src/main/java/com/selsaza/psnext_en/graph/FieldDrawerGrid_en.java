/*
 * English column labels and a mixed-type warning for a grid of drawn fields, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.graph;

import java.util.ListResourceBundle;

/**
 * English strings of graph.FieldDrawerGrid.
 */
public class FieldDrawerGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Category", "Category" },
        { "DiffTypesMsg", "The selected fields are not all of the same type." },
        { "Field", "Field" },
        { "Style", "Style" },
    };
}
