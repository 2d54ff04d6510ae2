/*
 * English strings for closing a project or work package, including the save-changes prompts,
 * served as a ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.CloseAction.
 */
public class CloseAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The {0} placeholders stay in the returned text, and the caller must substitute the project
     * or work package name; for example, "Close {0}" with "Plan" gives "Close Plan".
     */
    static final Object[][] contents = {
        { "Close", "Close" },
        { "Close_project_0", "Close {0}" },
        { "Close_the_current", "Close the current project" },
        { "Close_work_package", "Close work package {0}" },
        { "Do_you_want_to_save_the_changes_0", "Do you want to save the changes to {0}?" },
        { "SaveChangedWP", "Do you want to save the changes to the work package {0}?" },
        { "SimpleName", "Close" },
        { "defaultRefFieldName", "Project" },
    };
}
