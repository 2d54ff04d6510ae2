/*
 * Supplies filter on and off texts and their tooltip keys for the status panel; each Tip key
 * repeats its button's text under a separate key.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.NonLaborAssignmentStatusPanel.
 */
public class NonLaborAssignmentStatusPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Filter_Off", "Filter Off" },
        { "Filter_Off_Tip", "Filter Off" },
        { "SetFilt", "Set Filter" },
        { "SetFiltTip", "Set Filter" },
    };
}
