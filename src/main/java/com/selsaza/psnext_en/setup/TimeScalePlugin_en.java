/*
 * English titles and labels of the time scale plugin, including its week definition settings.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/**
 * English strings of setup.TimeScalePlugin.
 */
public class TimeScalePlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Shared static array. "_of_Hours" keeps a leading space, so appending it to "8" gives "8 of
     * Hours".
     */
    static final Object[][] contents = {
        { "Time_Scale", "Time Scale" },
        { "Time_Scales", "Time Scales" },
        { "Week_Definition", "Week Definition" },
        { "_Minimum_number_of_days_in", "Minimum number of days in" },
        { "_Week_start_", "Week start" },
        { "_of_Hours", " of Hours" },
    };
}
