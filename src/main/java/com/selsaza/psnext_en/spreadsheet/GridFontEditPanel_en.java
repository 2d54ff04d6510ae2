/*
 * English choices of the grid font edit panel, Custom or Style Sheet, plus the text of bDotDotDot.
 */
package com.selsaza.psnext_en.spreadsheet;

import java.util.ListResourceBundle;

/**
 * English strings of spreadsheet.GridFontEditPanel.
 */
public class GridFontEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Static array that getContents returns as is.
     */
    static final Object[][] contents = {
        { "Custom", "Custom" },
        { "Style_Sheet", "Style Sheet" },
        { "bDotDotDot", "B..." },
    };
}
