/*
 * Supplies English labels and tooltips for a Gantt bar edit panel, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttBarEditPanel.
 */
public class GanttBarEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Label keys such as CategoryLabel include a trailing colon in the value, while Tip keys hold
     * tooltip text. Lookup matches the full key exactly.
     */
    static final Object[][] contents = {
        { "", "" },
        { "CategoryLabel", "Category:" },
        { "Delete_Tip", "Delete" },
        { "Field_used_for_the_Completed", "Field used for the Completed" },
        { "FilterCol", "Filter" },
        { "FiltersBox", "Filters Box" },
        { "InsertBefore_Tip", "Insert Before" },
        { "StyleBox", "Style Box" },
        { "Task_Data_Band", "Task Data Band" },
        { "UseChildStyle", "Use Child Style" },
    };
}
