/*
 * Four pairs give the node legend title and its border, color and shape headings for key lookup.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.NodeLegend.
 */
public class NodeLegend_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Border", "Border" },
        { "Color", "Color" },
        { "Node_Legend", "Node Legend" },
        { "Shape", "Shape" },
    };
}
