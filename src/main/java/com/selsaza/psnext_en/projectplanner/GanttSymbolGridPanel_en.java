/*
 * Supplies English Delete and Insert Before tooltip text for a Gantt symbol grid panel, served by
 * key through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttSymbolGridPanel.
 */
public class GanttSymbolGridPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "", "" },
        { "Delete_Tip", "Delete" },
        { "InsertBefore_Tip", "Insert Before" },
    };
}
