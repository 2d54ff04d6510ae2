/*
 * Supplies English button labels and field names for a metric field dialog: Criteria, Description
 * and Weighting, plus OK, Cancel, Close and Help. The description prompt is a sentence opening
 * without its end.
 */
package com.selsaza.psnext_en.portfoliocontrol;

import java.util.ListResourceBundle;

/**
 * English strings of portfoliocontrol.MetricFieldDialog.
 */
public class MetricFieldDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "Criteria", "Criteria" },
        { "Description", "Description" },
        { "Enter_a_description_of_the", "Enter a description of the" },
        { "Help", "Help" },
        { "OK", "OK" },
        { "Weighting", "Weighting" },
    };
}
