/*
 * Serves five column, dialog and section labels by key: ListResourceBundle asks getContents for
 * the pairs and answers each getString call from them, matching keys exactly.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttTextStyleEditPanel.
 */
public class GanttTextStyleEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "FontColorCol", "Font Color" },
        { "FontDlg", "Font" },
        { "LevelCol", "Level" },
        { "Spreadsheet_Body_", "Spreadsheet Body" },
        { "Spreadsheet_Header_", "Spreadsheet header:" },
    };
}
