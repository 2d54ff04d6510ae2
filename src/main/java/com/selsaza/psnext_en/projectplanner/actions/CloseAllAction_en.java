/*
 * English caption, description and short name for closing all projects, plus the default reference
 * field name Project, looked up by key through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.CloseAllAction.
 */
public class CloseAllAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Close_All", "Close All" },
        { "Close_all_projects", "Close all projects" },
        { "SimpleName", "Close All" },
        { "defaultRefFieldName", "Project" },
    };
}
