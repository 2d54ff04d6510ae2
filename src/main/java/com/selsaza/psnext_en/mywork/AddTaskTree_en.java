/*
 * Provides English placeholder messages for ResourceBundle lookup.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.AddTaskTree.
 */
public class AddTaskTree_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * No_tasks_loaded_yet and No_tasks_loaded_yet1 are distinct keys with the same text, so either
     * may be requested.
     */
    static final Object[][] contents = {
        { "No_tasks_available", "No tasks available" },
        { "No_tasks_loaded_yet", "No tasks loaded yet" },
        { "No_tasks_loaded_yet1", "No tasks loaded yet" },
    };
}
