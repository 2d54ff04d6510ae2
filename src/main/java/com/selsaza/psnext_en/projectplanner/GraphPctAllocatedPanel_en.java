/*
 * Defines no pairs, so every key is left to a parent bundle; with none, getString throws
 * MissingResourceException.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GraphPctAllocatedPanel.
 */
public class GraphPctAllocatedPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {

    };
}
