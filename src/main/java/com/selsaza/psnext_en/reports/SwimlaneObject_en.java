/*
 * An English bundle for swimlane objects that holds no entries.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.SwimlaneObject.
 */
public class SwimlaneObject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Since the table is empty, any key falls through to a parent bundle if one is set. Otherwise
     * getString throws MissingResourceException.
     */
    static final Object[][] contents = {

    };
}
