/*
 * Three pairs give the grid lines heading and its horizontal and vertical options, returned as a
 * static table from getContents for key lookup.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GridLinesPanel.
 */
public class GridLinesPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Grid_lines", "Grid lines" },
        { "Horizontal", "Horizontal" },
        { "Vertical", "Vertical" },
    };
}
