/*
 * Provides English region and column headings for a Gantt label grid, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttLabelGrid.
 */
public class GanttLabelGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The four Rgn keys name label positions around a bar, and column keys end in Col.
     */
    static final Object[][] contents = {
        { "BottomRgn", "Bottom Rgn" },
        { "FieldCol", "Field" },
        { "LabelCol", "Label" },
        { "LeftRgn", "Left Rgn" },
        { "RightRgn", "Right Rgn" },
        { "TopRgn", "Top Rgn" },
    };
}
