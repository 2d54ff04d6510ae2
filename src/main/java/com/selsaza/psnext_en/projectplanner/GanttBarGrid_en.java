/*
 * Provides English names for Gantt bar regions and grid column headings, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttBarGrid.
 */
public class GanttBarGrid_en extends ListResourceBundle
{
    /**
     * Returns the table that ListResourceBundle reads once to build its lookup map.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Baseline keys run from Baseline1Rgn to Baseline14Rgn, fourteen entries. Text ordering puts
     * Baseline10Rgn before Baseline1Rgn, which is harmless because lookup goes by hash, not
     * position. Column keys end in Col and most region keys in Rgn.
     */
    static final Object[][] contents = {
        { "Baseline10Rgn", "Baseline 10" },
        { "Baseline11Rgn", "Baseline 11" },
        { "Baseline12Rgn", "Baseline 12" },
        { "Baseline13Rgn", "Baseline 13" },
        { "Baseline14Rgn", "Baseline 14" },
        { "Baseline1Rgn", "Baseline 1" },
        { "Baseline2Rgn", "Baseline 2" },
        { "Baseline3Rgn", "Baseline 3" },
        { "Baseline4Rgn", "Baseline 4" },
        { "Baseline5Rgn", "Baseline 5" },
        { "Baseline6Rgn", "Baseline 6" },
        { "Baseline7Rgn", "Baseline 7" },
        { "Baseline8Rgn", "Baseline 8" },
        { "Baseline9Rgn", "Baseline 9" },
        { "BuffIncurRgn", "Buffer Incursion" },
        { "CompletedRgn", "Completed" },
        { "EndCol", "End" },
        { "Finish_Delay", "Finish Delay" },
        { "FreeFloatRgn", "Free Float" },
        { "LineCol", "Line" },
        { "MilestoneCol", "Milestone" },
        { "NegFloatRgn", "Negative Float" },
        { "None", "None" },
        { "RegionCol", "Region" },
        { "ScheduledRgn", "Scheduled" },
        { "SpanCol", "Span" },
        { "SpanTitle", "Span" },
        { "StartCol", "Start" },
        { "StartDelayRgn", "Start Delay" },
        { "TotalFloatRgn", "Total Float" },
        { "UsedCol", "Used" },
    };
}
