/*
 * Holds two English strings for a limit warning; the number 30 is fixed text, not a format slot,
 * so no argument can change it.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.PinCellEditor.
 */
public class PinCellEditor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Maximum_reached", "Maximum reached" },
        { "There_is_a_maximum_of_30_pinned", "There is a maximum of 30 pinned" },
    };
}
