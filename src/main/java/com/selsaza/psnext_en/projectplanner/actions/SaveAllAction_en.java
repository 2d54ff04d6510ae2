/*
 * English caption, description, short name and default reference field name for saving all open
 * projects, served by key through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.SaveAllAction.
 */
public class SaveAllAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Save_All", "Save All" },
        { "Save_all_project", "Save all open projects" },
        { "SimpleName", "Save All" },
        { "defaultRefFieldName", "Project" },
    };
}
