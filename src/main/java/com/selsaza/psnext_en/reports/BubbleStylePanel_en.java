/*
 * Supplies English labels for a bubble style editor: marker and bubble fill styles, table column
 * headings, default and custom choices, and an explanatory sentence, all served by
 * ListResourceBundle key lookup.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.BubbleStylePanel.
 */
public class BubbleStylePanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Key and value can differ, as Series_Name gives Series and _Custom_ gives Custom, so callers
     * must use the key spelling, not the display text.
     */
    static final Object[][] contents = {
        { "Bubble_Color", "Bubble Color" },
        { "Bubble_Styles_editor", "Bubble Styles editor" },
        { "Circle_Marker", "Circle Marker" },
        { "Color", "Color" },
        { "Condition", "Condition" },
        { "Diamond_Marker", "Diamond Marker" },
        { "Empty_Bubble", "Empty Bubble" },
        { "Empty_Marker", "Empty Marker" },
        { "Filled_Bubble", "Filled Bubble" },
        { "Gradient_Bubble", "Gradient Bubble" },
        { "Series_Name", "Series" },
        { "Square_Marker", "Square Marker" },
        { "Style", "Style" },
        { "_Custom_", "Custom" },
        { "_Default_", "Default" },
        { "contextLabel_Text", "Context:" },
        { "explanationText_Text", "Each row gives a condition and the series style used for the bubbles that meet it." },
    };
}
