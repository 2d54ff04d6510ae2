/*
 * English tooltip text for a style toolbar's move-up, move-down, insert and delete buttons.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.StyleToolBar.
 */
public class StyleToolBar_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys ending in _Tip hold tooltips. The time-axis dialog bundle has the same values in its
     * own table, so editing one leaves the other unchanged.
     */
    static final Object[][] contents = {
        { "", "" },
        { "ArrowDown_Tip", "Arrow Down" },
        { "ArrowUp_Tip", "Arrow Up" },
        { "Delete_Tip", "Delete" },
        { "InsertBefore_Tip", "Insert Before" },
    };
}
