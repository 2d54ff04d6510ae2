/*
 * English caption and description for indenting a task, served by key through ListResourceBundle
 * from the table getContents returns.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.IndentAction.
 */
public class IndentAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Indent", "Indent" },
        { "Indent_a_task", "Indent a task" },
    };
}
