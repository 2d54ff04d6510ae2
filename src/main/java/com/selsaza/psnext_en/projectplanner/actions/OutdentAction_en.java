/*
 * English caption and description for outdenting a task, served by key through ListResourceBundle
 * from the table getContents returns.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.OutdentAction.
 */
public class OutdentAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Outdent", "Outdent" },
        { "Outdent_a_task", "Outdent a task" },
    };
}
