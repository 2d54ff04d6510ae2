/*
 * Maps four keys to English labels for ResourceBundle lookup, three of which resolve to the same
 * text My Gantt.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.MyGanttPlugin.
 */
public class MyGanttPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "My_Gantt", "My Gantt" },
        { "MyGanttView_Tip", "My Gantt View" },
        { "My_Gantt1", "My Gantt" },
        { "My_Gantt_Tip", "My Gantt" },
    };
}
