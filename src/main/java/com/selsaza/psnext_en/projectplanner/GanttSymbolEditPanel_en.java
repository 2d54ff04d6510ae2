/*
 * Supplies English labels and tooltips for a Gantt symbol edit panel, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttSymbolEditPanel.
 */
public class GanttSymbolEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys end in an underscore or Tip where their values do not, and each must be looked up
     * exactly as written.
     */
    static final Object[][] contents = {
        { "", "" },
        { "Category_", "Category" },
        { "Delete_Tip", "Delete" },
        { "Filter", "Filter" },
        { "Filters", "Filters" },
        { "InsertBefore_Tip", "Insert Before" },
        { "Style_for_filter", "Style for filter" },
        { "Task_Data_Band", "Task Data Band" },
        { "Use_child_style_instead_of", "Use child style instead of" },
    };
}
