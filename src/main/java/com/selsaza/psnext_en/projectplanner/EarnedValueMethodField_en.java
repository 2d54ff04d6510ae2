/*
 * Supplies English names for earned value method choices and their field and message labels,
 * served by key through ListResourceBundle from a four-row table.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.EarnedValueMethodField.
 */
public class EarnedValueMethodField_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "EVMethodFld", "EVMethod" },
        { "EVValueMsg", "EVValue" },
        { "PctCompl", "Pct Compl" },
        { "PhysPctCompl", "Phys Pct Compl" },
    };
}
