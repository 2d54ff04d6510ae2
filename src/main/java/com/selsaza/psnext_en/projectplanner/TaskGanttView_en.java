package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TaskGanttView.
 */
public class TaskGanttView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Data_Banding", "Data Banding" },
        { "Databand_Sort", "Databand Sort" },
        { "DelWPParentAsgns", "Del WPParent Asgns" },
        { "Filters_and_Sorting", "Filters and Sorting" },
        { "FontTab", "Font Tab" },
        { "Gantt", "Gantt" },
        { "GanttOverrideMenu", "Gantt Override Menu" },
        { "GntBarsTab", "Bars" },
        { "GntLabelsTab", "Labels" },
        { "GntSymbolTab", "Symbols" },
        { "Linking", "Linking" },
        { "Page_Setup", "Page Setup" },
        { "SprdShtTab", "Sprd Sht Tab" },
        { "TimeAxisTab", "Time Axis Tab" },
        { "TskGntLstName", "Gantt" },
    };
}
