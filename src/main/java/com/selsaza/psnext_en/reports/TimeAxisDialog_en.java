/*
 * English buttons, tooltips and titles for a dialog that defines time-axis lines and their
 * interval.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.TimeAxisDialog.
 */
public class TimeAxisDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Tooltip keys end in _Tip, while the OK, Cancel and Help buttons use plain keys. If one table
     * held the same key twice, the later row would win when the map is built.
     */
    static final Object[][] contents = {
        { "", "" },
        { "ArrowDown_Tip", "Arrow Down" },
        { "ArrowUp_Tip", "Arrow Up" },
        { "Cancel", "Cancel" },
        { "Delete_Tip", "Delete" },
        { "Help", "Help" },
        { "InsertBefore_Tip", "Insert Before" },
        { "Interval", "Interval" },
        { "OK", "OK" },
        { "Time_Axis_Line_Definition", "Time Axis Line Definition" },
    };
}
