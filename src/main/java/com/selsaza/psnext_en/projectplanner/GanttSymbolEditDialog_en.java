/*
 * Provides English labels, buttons and messages for a Gantt symbol edit dialog, served by key
 * through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.GanttSymbolEditDialog.
 */
public class GanttSymbolEditDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * ImageLoadErrMsg ends with a space after the colon, so detail appended to it stays separated.
     * Label keys carry a trailing colon in the value, Btn keys name buttons, and Dlg and Title
     * keys name windows.
     */
    static final Object[][] contents = {
        { "BorderLabel", "Border:" },
        { "BuiltInBtn", "Built In" },
        { "CancelBtn", "Cancel" },
        { "ChooseColorDlg", "Choose Color" },
        { "FileSymBtn", "File Sym" },
        { "FillLabel", "Fill:" },
        { "Graphics_files", "Graphics files" },
        { "HelpBtn", "Help" },
        { "ImageLoadErrMsg", "The image could not be loaded: " },
        { "LoadSymbolTitle", "Load Symbol" },
        { "OKBtn", "OK" },
        { "S_elect_", "S elect" },
        { "SampleBox", "Sample Box" },
        { "SelectBtn", "Select" },
        { "SelectImageBtn", "Select Image" },
        { "Symbol", "Symbol" },
        { "SymbolLabel", "Symbol:" },
    };
}
