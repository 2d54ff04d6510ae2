/*
 * English menu label and description for switching every filter off, returned by getContents as a
 * ListResourceBundle table.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.AllFiltersOffAction.
 */
public class AllFiltersOffAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "AllFiltOffMnu", "All Filters Off" },
        { "AllFiltOffMnuDesc", "Turn all filters off" },
    };
}
