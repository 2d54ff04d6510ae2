/*
 * English description and menu label for removing delays from the selected tasks, served by key
 * through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.RemoveDelaysAction.
 */
public class RemoveDelaysAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "RemDelayDesc", "Remove the delays of the selected tasks" },
        { "RemDelayMnu", "Remove Delays" },
    };
}
