/*
 * Holds three English texts for a performance metrics window: its title, a Close button, and a
 * button that clears the statistics and closes.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.PerformanceAuditor.
 */
public class PerformanceAuditor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Clear_Stats_and_Close", "Clear Stats and Close" },
        { "Close", "Close" },
        { "Performance_Metrics", "Performance Metrics" },
    };
}
