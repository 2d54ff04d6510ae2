/*
 * English label, plural title and description for showing the project list, served by key from the
 * ListResourceBundle table below.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.ProjectAction.
 */
public class ProjectAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Project_List", "Project List" },
        { "Projects", "Projects" },
        { "Show_the_project", "Show the project" },
    };
}
