/*
 * Supplies English labels for a data banding panel, with three key/text pairs returned by key
 * through ListResourceBundle on request.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.DataBandPanel.
 */
public class DataBandPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Banding_order", "Banding order" },
        { "Data_Banding", "Data Banding" },
        { "Deepest_siblings_order", "Deepest siblings order" },
    };
}
