/*
 * English names of the ways several bars can be drawn: overlapped, side by side or stacked, plus a
 * box label.
 */
package com.selsaza.psnext_en.graph;

import java.util.ListResourceBundle;

/**
 * English strings of graph.BarStylePanel.
 */
public class BarStylePanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "MultibarBox", "Multibar Box" },
        { "Overlapped", "Overlapped" },
        { "Side_by_side", "Side by side" },
        { "Stacked", "Stacked" },
    };
}
