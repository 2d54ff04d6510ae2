/*
 * Holds three English labels for extend-to-edge options, handed to ListResourceBundle as one
 * static array of key/value pairs.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ExtendPanel.
 */
public class ExtendPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Extend_to_edge", "Extend to edge" },
        { "Horizontal_Automatically", "Horizontal Automatically" },
        { "Vertical_Automatically_reset", "Vertical Automatically reset" },
    };
}
