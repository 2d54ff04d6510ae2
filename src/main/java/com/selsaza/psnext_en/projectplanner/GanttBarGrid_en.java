package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttBarGrid.
 */
public class GanttBarGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Baseline10Rgn", "Baseline10Rgn" },
        { "Baseline11Rgn", "Baseline11Rgn" },
        { "Baseline12Rgn", "Baseline12Rgn" },
        { "Baseline13Rgn", "Baseline13Rgn" },
        { "Baseline14Rgn", "Baseline14Rgn" },
        { "Baseline1Rgn", "Baseline1Rgn" },
        { "Baseline2Rgn", "Baseline2Rgn" },
        { "Baseline3Rgn", "Baseline3Rgn" },
        { "Baseline4Rgn", "Baseline4Rgn" },
        { "Baseline5Rgn", "Baseline5Rgn" },
        { "Baseline6Rgn", "Baseline6Rgn" },
        { "Baseline7Rgn", "Baseline7Rgn" },
        { "Baseline8Rgn", "Baseline8Rgn" },
        { "Baseline9Rgn", "Baseline9Rgn" },
        { "BuffIncurRgn", "Buff Incur Rgn" },
        { "CompletedRgn", "Completed Rgn" },
        { "EndCol", "End Col" },
        { "Finish_Delay", "Finish Delay" },
        { "FreeFloatRgn", "Free Float Rgn" },
        { "LineCol", "Line Col" },
        { "MilestoneCol", "Milestone Col" },
        { "NegFloatRgn", "Neg Float Rgn" },
        { "None", "None" },
        { "RegionCol", "Region Col" },
        { "ScheduledRgn", "Scheduled Rgn" },
        { "SpanCol", "Span Col" },
        { "SpanTitle", "Span Title" },
        { "StartCol", "Start Col" },
        { "StartDelayRgn", "Start Delay Rgn" },
        { "TotalFloatRgn", "Total Float Rgn" },
        { "UsedCol", "Used Col" },
    };
}
