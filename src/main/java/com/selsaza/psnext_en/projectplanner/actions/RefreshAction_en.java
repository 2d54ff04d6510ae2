/*
 * English caption and menu label for refreshing data; the menu key ends in _F5, which is part of
 * the exact name callers use.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.RefreshAction.
 */
public class RefreshAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Refresh_Data", "Refresh Data" },
        { "Refresh_F5", "Refresh" },
    };
}
