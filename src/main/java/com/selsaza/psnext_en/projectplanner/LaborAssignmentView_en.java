/*
 * Names the labor assignment view's tabs and sections by key; TrackParentTab maps to the plural
 * Track Parents, so a text need not mirror its key.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.LaborAssignmentView.
 */
public class LaborAssignmentView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Assignments", "Assignments" },
        { "Distribution", "Distribution" },
        { "Filters_and_Sorting", "Filters and Sorting" },
        { "Labor_Assignment", "Labor Assignment" },
        { "Spreadsheet", "Spreadsheet" },
        { "TrackParentTab", "Track Parents" },
    };
}
