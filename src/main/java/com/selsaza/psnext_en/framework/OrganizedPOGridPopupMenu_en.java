/*
 * Maps the organized grid popup menu's find and refresh item keys to English labels.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.OrganizedPOGridPopupMenu.
 */
public class OrganizedPOGridPopupMenu_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "Find..." keeps its three dots as part of the stored value.
     */
    static final Object[][] contents = {
        { "FindMenuItem", "Find..." },
        { "Refresh_Data", "Refresh Data" },
    };
}
