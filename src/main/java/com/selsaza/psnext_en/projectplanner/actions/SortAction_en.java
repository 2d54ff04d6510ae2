/*
 * Provides two English sort labels; a key missing here falls through to the parent bundle, and if
 * no bundle has it getObject throws MissingResourceException.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.SortAction.
 */
public class SortAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Sort", "Sort" },
        { "Sort_all_projects_", "Sort all projects" },
    };
}
