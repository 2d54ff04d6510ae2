/*
 * English strings for the project tree view: tooltips, caption, title and a group label Trees.
 * Three of the keys give the same text, Project Tree.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.ProjectTreeAction.
 */
public class ProjectTreeAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "ProjectTreeView_Tip", "Project Tree View" },
        { "Project_Tree", "Project Tree" },
        { "Project_Tree_Tip", "Project Tree" },
        { "Trees", "Trees" },
        { "Project_Tree_Title", "Project Tree" },
    };
}
