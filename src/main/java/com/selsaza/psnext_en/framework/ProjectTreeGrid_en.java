/*
 * Holds one English action label for loading work packages that are not yet loaded.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ProjectTreeGrid.
 */
public class ProjectTreeGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * A single pair; every other key falls through to the parent bundle.
     */
    static final Object[][] contents = {
        { "Load_unloaded_work_packages", "Load unloaded work packages" },
    };
}
