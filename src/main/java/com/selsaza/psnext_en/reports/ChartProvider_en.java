/*
 * Holds English names for chart types, legend and label positions, display modes and series
 * options, served by key through ListResourceBundle.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ChartProvider.
 */
public class ChartProvider_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each of the 28 pairs has a distinct key; the position names Top, Bottom, Left and Right also
     * appear in other bundles, but lookups on this class see only these entries plus any parent
     * bundle.
     */
    static final Object[][] contents = {
        { "Bar_3D", "Bar 3D" },
        { "Bottom", "Bottom" },
        { "Empty_Series", "Empty Series" },
        { "Explode_Filter_Field", "Explode Filter Field" },
        { "Full", "Full" },
        { "FullTooltip", "Full Tooltip" },
        { "General_2D", "General 2D" },
        { "General_3D", "General 3D" },
        { "Hidden", "Hidden" },
        { "Horizontal_Bar_2D", "Horizontal Bar 2D" },
        { "Horizontal_Only", "Horizontal Only" },
        { "Inside", "Inside" },
        { "Label", "Label" },
        { "Left", "Left" },
        { "None", "None" },
        { "Other", "Other" },
        { "Outside", "Outside" },
        { "Per_Cent", "Per Cent" },
        { "Pie_2D", "Pie 2D" },
        { "Pie_3D", "Pie 3D" },
        { "Radar_2D", "Radar 2D" },
        { "Right", "Right" },
        { "Series_Data_Field", "Series Data Field" },
        { "Series_Filter_for_field", "Series Filter for field" },
        { "Series_Formula_for_field", "Series Formula for field" },
        { "Top", "Top" },
        { "Value", "Value" },
        { "Vertical_Only", "Vertical Only" },
    };
}
