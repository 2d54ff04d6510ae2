/*
 * Gives English texts for a color chooser: a button, a dialog title and a sample panel, all
 * returned from a shared static array.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ColorUpdatePanel.
 */
public class ColorUpdatePanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Choose_Color", "Choose Color" },
        { "bShowColorDlg", "B Show Color" },
        { "panelColorSample", "Panel Color Sample" },
    };
}
