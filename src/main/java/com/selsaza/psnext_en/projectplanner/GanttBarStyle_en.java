/*
 * Supplies English names for three Gantt bar style filter choices, including the no-filter entry,
 * served by key through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttBarStyle.
 */
public class GanttBarStyle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Critical_Filter", "Critical Filter" },
        { "Parent_Filter", "Parent Filter" },
        { "_No_Filter_", "No Filter" },
    };
}
