/*
 * Names the view's tabs and sections, with singular and plural cost item assignment titles kept
 * under separate keys; the bundle resolves each from the static table.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.NonLaborAssignmentView.
 */
public class NonLaborAssignmentView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cost_Item_Assignment", "Cost Item Assignment" },
        { "Cost_Item_Assignments", "Cost Item Assignments" },
        { "Distribution", "Distribution" },
        { "Filters_and_Sorting", "Filters and Sorting" },
        { "Spreadsheet", "Spreadsheet" },
        { "TrackParentTab", "Track Parents" },
    };
}
