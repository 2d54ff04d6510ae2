/*
 * Holds only the _No_Filter_ pair, whose text No Filter is served through getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.NodeColorStyle.
 */
public class NodeColorStyle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "_No_Filter_", "No Filter" },
    };
}
