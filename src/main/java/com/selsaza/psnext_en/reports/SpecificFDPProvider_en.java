/*
 * English phrases for specific cost, labor and task selections, plus a filter-name label.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.SpecificFDPProvider.
 */
public class SpecificFDPProvider_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Several values are sentence openings, such as the one ending in requires that. If one is
     * reworded, any text joined after it must still fit.
     */
    static final Object[][] contents = {
        { "A_Specific_Cost_Assignment", "A Specific Cost Assignment" },
        { "A_Specific_Labor_Assignment", "A Specific Labor Assignment" },
        { "A_Specific_Task_requires_that", "A Specific Task requires that" },
        { "FilterName", "Filter Name" },
    };
}
