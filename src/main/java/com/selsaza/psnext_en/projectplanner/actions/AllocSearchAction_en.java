/*
 * English menu label and its longer description for searching over-allocated resources, looked up
 * by key through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.AllocSearchAction.
 */
public class AllocSearchAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "OverAllocSearchDesc", "Search for over-allocated resources" },
        { "OverAllocSearchMenu", "Over-Allocation Search" },
    };
}
