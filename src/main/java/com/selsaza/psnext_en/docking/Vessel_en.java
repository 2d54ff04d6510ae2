/*
 * Maps the docking panel actions Close, Float and Maximize, and their tooltips, to English text
 * kept in one static table.
 */
package com.selsaza.psnext_en.docking;

import java.util.ListResourceBundle;

/**
 * English strings of docking.Vessel.
 */
public class Vessel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * getContents hands out this same array on every call, and ListResourceBundle copies its pairs
     * into its own map on the first lookup.
     */
    static final Object[][] contents = {
        { "Close", "Close" },
        { "Close_Tip", "Close" },
        { "Edit_Tab", "Edit Tab" },
        { "Edit_Title", "Edit Title" },
        { "Float", "Float" },
        { "Float_Tip", "Float in a window of its own" },
        { "Maximize", "Maximize" },
        { "Maximize_Tip", "Maximize" },
    };
}
