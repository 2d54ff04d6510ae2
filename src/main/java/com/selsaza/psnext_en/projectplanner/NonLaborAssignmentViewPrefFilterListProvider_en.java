/*
 * One pair maps Cost_Item_Assignment to Cost Item Assignment, read by ListResourceBundle from the
 * table getContents returns for key lookup.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.NonLaborAssignmentViewPrefFilterListProvider.
 */
public class NonLaborAssignmentViewPrefFilterListProvider_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cost_Item_Assignment", "Cost Item Assignment" },
    };
}
