/*
 * A one-entry English table that maps the key Layouts to the word Layouts, served by
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.framework.layout;

import java.util.ListResourceBundle;

/**
 * English strings of framework.layout.LayoutPreferenceList.
 */
public class LayoutPreferenceList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Layouts", "Layouts" },
    };
}
