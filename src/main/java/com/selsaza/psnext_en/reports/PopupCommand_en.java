/*
 * Provides the English captions OK, Cancel, Help and Popup; the key PSNext maps to the text
 * Report, so here the key and its value differ.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.PopupCommand.
 */
public class PopupCommand_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "OK", "OK" },
        { "PSNext", "Report" },
        { "Popup", "Popup" },
    };
}
