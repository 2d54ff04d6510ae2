/*
 * Supplies English labels and tooltips for a Gantt label edit panel, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttLabelEditPanel.
 */
public class GanttLabelEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * TopRgn, BottomRgn, LeftRgn and RightRgn also appear with the same text in the label-grid
     * bundle. Each bundle class is separate, so a change here does not reach the other.
     */
    static final Object[][] contents = {
        { "", "" },
        { "BottomRgn", "Bottom Rgn" },
        { "CategoryLabel", "Category:" },
        { "Delete_Tip", "Delete" },
        { "FilterCol", "Filter" },
        { "FiltersBox", "Filters Box" },
        { "FontLabel", "Font:" },
        { "InsertBefore_Tip", "Insert Before" },
        { "LeftRgn", "Left Rgn" },
        { "RightRgn", "Right Rgn" },
        { "StyleBox", "Style Box" },
        { "Task_Data_Band", "Task Data Band" },
        { "TopRgn", "Top Rgn" },
        { "Use_child_style_instead_of", "Use child style instead of" },
    };
}
