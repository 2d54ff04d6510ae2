/*
 * Provides English option labels for what a Gantt edit panel shows, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttEditPanel.
 */
public class GanttEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Unlike most of these tables, the rows here are not alphabetical, and order has no effect on
     * lookup.
     */
    static final Object[][] contents = {
        { "Show", "Show" },
        { "Today_line", "Today line" },
        { "Links", "Links" },
        { "Non_working_time", "Non-working time" },
        { "Summary_bars", "Summary bars" },
        { "Combine_summary_bars", "Combine summary bars" },
        { "Detailed_bars", "Detailed bars" },
        { "All_project_tasks", "All project tasks" },
    };
}
