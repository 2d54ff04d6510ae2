/*
 * Labels the merge dialog's work packages field and its OK, Cancel and Help buttons; getContents
 * returns the pairs for key lookup.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.NetworkMergeDialog.
 */
public class NetworkMergeDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "MergeNetPositions", "Merge Net Positions" },
        { "OK", "OK" },
        { "WorkPackagesLbl", "Work Packages" },
    };
}
