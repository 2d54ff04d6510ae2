/*
 * English text for two keys; Add_an_existing_but1 returns Add an existing but, matching its key
 * word for word.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.ShowTasksAction.
 */
public class ShowTasksAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Add_an_existing_but1", "Add an existing but" },
        { "Show_Task", "Show Task" },
    };
}
