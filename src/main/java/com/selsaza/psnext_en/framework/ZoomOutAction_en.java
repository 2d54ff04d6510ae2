/*
 * Gives the English command name and a longer description text for zooming the Gantt chart out,
 * looked up by key through ListResourceBundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ZoomOutAction.
 */
public class ZoomOutAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Zoom_Out", "Zoom Out" },
        { "Zoom_the_Gantt_chart_out", "Zoom the Gantt chart out" },
    };
}
