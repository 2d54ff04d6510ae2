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

    static final Object[][] contents = {
        { "Close", "Close" },
        { "Close_project_0", "Close project 0" },
        { "Close_the_current", "Close the current" },
        { "Close_work_package", "Close work package" },
        { "Do_you_want_to_save_the_changes_0", "Do you want to save the changes 0" },
        { "SaveChangedWP", "Save Changed WP" },
        { "SimpleName", "Simple Name" },
        { "defaultRefFieldName", "Default Ref Field Name" },
    };
}
