/*
 * Holds English text for a bubble chart: its component name and default title, captions for the
 * series field, filter and formula, and the text (empty) under EmptySeriesName.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportBubble2D.
 */
public class ReportBubble2D_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "BubbleComponentName", "Bubble Chart" },
        { "Bubble_series_field", "Bubble series field" },
        { "Bubble_series_filter", "Bubble series filter" },
        { "Bubble_series_formula", "Bubble series formula" },
        { "Bubble_style_filter", "Bubble style filter" },
        { "DefaultTitle", "Bubble Chart" },
        { "EmptySeriesName", "(empty)" },
        { "StubFieldName", "Stub Field Name" },
    };
}
