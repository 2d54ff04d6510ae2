/*
 * Supplies English menu, sorting and view labels for a resource utilization view, looked up by key
 * through the ListResourceBundle table.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ResourceDistrView.
 */
public class ResourceDistrView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Project_Tasks and Projects_Tasks differ by one letter and are distinct keys;
     * Only_published_resources_can and The_resource_you_ve_selected hold sentence fragments, not
     * whole messages.
     */
    static final Object[][] contents = {
        { "Also_sort_by_", "Also sort by" },
        { "Change_sort_direction", "Change sort direction" },
        { "Only_published_resources_can", "Only published resources can" },
        { "Page_Setup", "Page Setup" },
        { "Project_Tasks", "Project Tasks" },
        { "Projects_Tasks", "Projects Tasks" },
        { "Re_sort", "Re-sort" },
        { "ResDistrListName", "Resource Utilization" },
        { "Resource", "Resource" },
        { "ShowProjTaskIndented", "Show Project Task Indented" },
        { "Sort_by_", "Sort by" },
        { "Stop_sorting_by_", "Stop sorting by" },
        { "The_resource_you_ve_selected", "The resource you ve selected" },
        { "Timesheet", "Timesheet" },
        { "Toolbars", "Toolbars" },
    };
}
