/*
 * Holds two English format patterns; with MessageFormat, arguments 3, 1 and 5 turn
 * Need_2_Used_0_Extra_1_ into Need 5 Used 3 Extra 1.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.AffinityRenderer.
 */
public class AffinityRenderer_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Need_2_Used_0_Extra_1_", "Need {2} Used {0} Extra {1}" },
        { "Used_0_Extra_1_", "Used {0} Extra {1}" },
    };
}
