/*
 * English caption and description for renumbering the current project; both keys end in an
 * underscore, which callers must include.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.RenumberTasksAction.
 */
public class RenumberTasksAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Renumber_", "Renumber" },
        { "Renumber_the_current_project_", "Renumber the current project" },
    };
}
