/*
 * Maps header and footer keys to English labels; Footers and Footers1 are separate keys with the
 * same value, Footers.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.HeaderPreferenceList.
 */
public class HeaderPreferenceList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Footer", "Footer" },
        { "Footers", "Footers" },
        { "Footers1", "Footers" },
        { "Header", "Header" },
        { "Headers", "Headers" },
    };
}
