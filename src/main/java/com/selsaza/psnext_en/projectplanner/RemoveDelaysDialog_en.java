/*
 * Gives English labels for a dialog that removes task delays and gaps: its title, two option
 * labels and the OK, Cancel and Help buttons.
 */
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
        { "RemDelay", "Remove delays" },
        { "RemDelayGapTitle", "Remove Delays and Gaps" },
        { "RemGaps", "Remove gaps" },
    };
}
