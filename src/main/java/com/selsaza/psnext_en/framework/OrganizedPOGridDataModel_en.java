/*
 * Provides the English title and prompt for unsaved changes in the organized grid data model.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.OrganizedPOGridDataModel.
 */
public class OrganizedPOGridDataModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Formatting "Save_changes_prompt" with "Budget" gives "Save the changes to Budget?".
     */
    static final Object[][] contents = {
        { "Unsaved_Changes", "Unsaved Changes" },
        { "Save_changes_prompt", "Save the changes to {0}?" },
    };
}
