/*
 * Supplies the English title, side names and button captions of the border edit dialog.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.BorderEditDlg.
 */
public class BorderEditDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * _Help maps to plain Help with no ampersand, and the four sides Top, Bottom, Left and Right
     * each map to their own name.
     */
    static final Object[][] contents = {
        { "Border_Definition", "Border Definition" },
        { "Bottom", "Bottom" },
        { "Cancel", "Cancel" },
        { "Left", "Left" },
        { "OK", "OK" },
        { "Right", "Right" },
        { "Top", "Top" },
        { "_Help", "Help" },
    };
}
