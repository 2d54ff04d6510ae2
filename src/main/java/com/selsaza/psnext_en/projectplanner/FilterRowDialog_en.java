/*
 * Supplies the English OK, Cancel and Help button text for a filter row dialog via
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.FilterRowDialog.
 */
public class FilterRowDialog_en extends ListResourceBundle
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
    };
}
