/*
 * Provides English titles and section headings for a Gantt legend, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttLegend.
 */
public class GanttLegend_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Numbered keys such as Default1 to Default3 are separate entries even when their text is
     * identical. The _No_Filter_1 to _No_Filter_3 values include their digit in the shown text,
     * unlike the Default series.
     */
    static final Object[][] contents = {
        { "Default", "Default" },
        { "Default1", "Default" },
        { "Default2", "Default" },
        { "Default3", "Default" },
        { "Gantt_Legend", "Gantt Legend" },
        { "Gantt_Legend1", "Gantt Legend" },
        { "Project_Gantt_Bar_Styles_", "Project Gantt Bar Styles" },
        { "Project_Gantt_Symbols_", "Project Gantt Symbols" },
        { "Task_Gantt_Bar_Styles_", "Task Gantt Bar Styles" },
        { "Task_Gantt_Symbols_", "Task Gantt Symbols" },
        { "_No_Filter_", "No Filter" },
        { "_No_Filter_1", "No Filter 1" },
        { "_No_Filter_2", "No Filter 2" },
        { "_No_Filter_3", "No Filter 3" },
    };
}
