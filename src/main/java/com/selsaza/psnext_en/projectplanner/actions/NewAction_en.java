/*
 * English strings for creating a new project: the caption, description, short name and default
 * reference field name, served by key from this table.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.NewAction.
 */
public class NewAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Create_a_new", "Create a new project" },
        { "New", "New" },
        { "SimpleName", "New" },
        { "defaultRefFieldName", "Project" },
    };
}
