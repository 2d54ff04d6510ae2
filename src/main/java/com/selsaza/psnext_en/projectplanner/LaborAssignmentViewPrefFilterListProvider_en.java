/*
 * One pair maps Labor_Assignment to its display text; the bundle returns it from the static table
 * getContents exposes.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.LaborAssignmentViewPrefFilterListProvider.
 */
public class LaborAssignmentViewPrefFilterListProvider_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Labor_Assignment", "Labor Assignment" },
    };
}
