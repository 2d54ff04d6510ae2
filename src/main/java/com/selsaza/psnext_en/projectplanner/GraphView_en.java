/*
 * Lists tab, column, checkbox and message labels for the graph view; getContents hands
 * ListResourceBundle the static table, and callers fetch each label by its key.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GraphView.
 */
public class GraphView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Row order has no effect on lookup, since the bundle reads the pairs into a map keyed by
     * string.
     */
    static final Object[][] contents = {
        { "Filters", "Filters" },
        { "Graph", "Graph" },
        { "GraphDataTab", "Graph Data" },
        { "Graphs", "Graphs" },
        { "HorzGridCheckBox", "Horz Grid Check Box" },
        { "LinesBox", "Lines Box" },
        { "No_compatible_plot_found", "No compatible plot found" },
        { "OptionsTab", "Options" },
        { "Page_Setup", "Page Setup" },
        { "SeriesCol", "Series" },
        { "TimeAxisTab", "Time Axis" },
        { "VertGridCheckBox", "Vert Grid Check Box" },
    };
}
