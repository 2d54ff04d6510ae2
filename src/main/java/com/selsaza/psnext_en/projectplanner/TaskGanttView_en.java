/*
 * Supplies English captions for the Gantt view: its tabs, menu entries, banding and sorting
 * labels. ResourceBundle.getBundle picks this class for English locales and resolves each key
 * against these pairs.
 */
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

    /**
     * Gantt and TskGntLstName both map to "Gantt"; the GanttOverrideMenu value keeps its trailing
     * dots, since getString returns values exactly as stored.
     */
    static final Object[][] contents = {
        { "Data_Banding", "Data Banding" },
        { "Databand_Sort", "Databand Sort" },
        { "DelWPParentAsgns", "Del WPParent Asgns" },
        { "Filters_and_Sorting", "Filters and Sorting" },
        { "FontTab", "Font" },
        { "Gantt", "Gantt" },
        { "GanttOverrideMenu", "Gantt Overrides..." },
        { "GntBarsTab", "Bars" },
        { "GntLabelsTab", "Labels" },
        { "GntSymbolTab", "Symbols" },
        { "Linking", "Linking" },
        { "Page_Setup", "Page Setup" },
        { "SprdShtTab", "Spreadsheet" },
        { "TimeAxisTab", "Time Axis" },
        { "TskGntLstName", "Gantt" },
    };
}
