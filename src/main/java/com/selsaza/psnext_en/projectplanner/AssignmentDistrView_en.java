/*
 * Supplies English column and category labels for a distribution view, served by key through
 * ListResourceBundle from the two-row table.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.AssignmentDistrView.
 */
public class AssignmentDistrView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Category", "Category" },
        { "FieldCol", "Field" },
    };
}
