/*
 * Maps five task option keys to English labels. ListResourceBundle reads the table from
 * getContents once and then answers lookups from its map, so "Show_old_but" gives "Show old but
 * incomplete tasks".
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TaskOptionsDialogPlugin.
 */
public class TaskOptionsDialogPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Control", "Control" },
        { "Show_old_but", "Show old but incomplete tasks" },
        { "Show_parent_tasks", "Show parent tasks" },
        { "Show_tasks_that_have", "Show tasks that have a status" },
        { "Spreadsheet", "Spreadsheet" },
    };
}
