/*
 * Supplies the English "No Filter" text for Gantt label styles under the key _No_Filter_, through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttLabelStyle.
 */
public class GanttLabelStyle_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "_No_Filter_", "No Filter" },
    };
}
