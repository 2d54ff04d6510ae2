/*
 * Gives the English command name and a longer description text for zooming the Gantt chart in,
 * looked up by key through ListResourceBundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ZoomInAction.
 */
public class ZoomInAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Zoom_In", "Zoom In" },
        { "Zoom_the_Gantt_chart_in", "Zoom the Gantt chart in" },
    };
}
