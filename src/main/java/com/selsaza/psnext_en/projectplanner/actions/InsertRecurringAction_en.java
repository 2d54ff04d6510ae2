/*
 * English caption and description for inserting a recurring task, returned to ListResourceBundle
 * as a two-row key-value table.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.InsertRecurringAction.
 */
public class InsertRecurringAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Insert_Recurring_Task", "Insert Recurring Task" },
        { "Insert_a_recurring_task", "Insert a recurring task" },
    };
}
