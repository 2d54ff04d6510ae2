/*
 * Supplies English display text for report user options as a ListResourceBundle, mapping fixed
 * lookup keys to the strings users see.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportsUserOptions.
 */
public class ReportsUserOptions_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is a {key, value} pair, and callers look up by the left string, so keys must stay
     * unchanged while the right-hand text can be reworded.
     */
    static final Object[][] contents = {
        { "Above_Tree", "Above Tree" },
        { "Below_Tree", "Below Tree" },
        { "Hidden", "Hidden" },
        { "Info_Bar", "Info Bar" },
        { "PrjActive", "Prj Active" },
        { "PrjAll", "Prj All" },
        { "PrjInactive", "Prj Inactive" },
        { "ResActive", "Res Active" },
        { "ResAll", "Res All" },
        { "ResInactive", "Res Inactive" },
        { "ResPlanned", "Res Planned" },
        { "_Default_", "Default" },
    };
}
