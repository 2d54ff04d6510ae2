/*
 * Supplies English text for a single column filter prompt, an OK button, and a text field name
 * spelled out as Tf Filter.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.FilterTextDialog.
 */
public class FilterTextDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Filter_on_this_column", "Filter on this column" },
        { "OK", "OK" },
        { "tfFilter", "Tf Filter" },
    };
}
