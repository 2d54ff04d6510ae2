/*
 * English caption and description for inserting a template project, served by exact key from the
 * table that getContents returns.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.InsertTemplateAction.
 */
public class InsertTemplateAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Insert_Template", "Insert Template" },
        { "Insert_a_template_project", "Insert a template project" },
    };
}
