/*
 * Gives the English label of the percent-available field as a one-entry ListResourceBundle; any
 * other key falls through to a parent bundle or fails.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.WorkSlotsPercentAvailField.
 */
public class WorkSlotsPercentAvailField_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "PctAvailFld", "Pct Avail" },
    };
}
