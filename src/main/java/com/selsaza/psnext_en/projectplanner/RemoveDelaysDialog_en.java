package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.RemoveDelaysDialog.
 */
public class RemoveDelaysDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "OK", "OK" },
        { "RemDelay", "Rem Delay" },
        { "RemDelayGapTitle", "Rem Delay Gap Title" },
        { "RemGaps", "Rem Gaps" },
    };
}
