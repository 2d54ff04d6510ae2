/*
 * Provides filter button texts and a tooltip for the labor assignment status panel; SetFilt and
 * SetFiltTip are separate keys that share one English text.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.LaborAssignmentStatusPanel.
 */
public class LaborAssignmentStatusPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Filter_Off", "Filter Off" },
        { "SetFilt", "Set Filter" },
        { "SetFiltTip", "Set Filter" },
        { "Turn_filter_off", "Turn filter off" },
    };
}
