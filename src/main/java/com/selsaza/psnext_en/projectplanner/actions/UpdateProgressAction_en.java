/*
 * Provides two English strings for updating progress of selected tasks; getContents returns the
 * same static array on every call rather than a fresh one.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.UpdateProgressAction.
 */
public class UpdateProgressAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "UpdateProgress", "Update Progress" },
        { "UpdateProgressDesc", "Update the progress of the selected tasks" },
    };
}
