/*
 * Holds three English texts for an icon chooser dialog: its title and the OK and Cancel buttons.
 * It has no Help key.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.IconChooserDialog.
 */
public class IconChooserDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Choose_Icon", "Choose an Icon" },
        { "OK", "OK" },
    };
}
