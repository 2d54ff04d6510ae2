/*
 * Maps four toolbar key names to English labels for ResourceBundle lookups, read through
 * getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ToolBarPreferenceItem.
 */
public class ToolBarPreferenceItem_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Values are Strings, so getString returns them without a ClassCastException.
     */
    static final Object[][] contents = {
        { "Info", "Info" },
        { "Main", "Main" },
        { "NavBar", "Nav Bar" },
        { "Secondary", "Secondary" },
    };
}
