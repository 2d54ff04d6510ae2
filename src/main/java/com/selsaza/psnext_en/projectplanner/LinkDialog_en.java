/*
 * Labels the predecessor successor link dialog: its title, task, relation, lead or lag and
 * calendar fields, and its buttons, all served by key from the static table getContents returns.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.LinkDialog.
 */
public class LinkDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Delete", "Delete" },
        { "Help", "Help" },
        { "Lead_or_lag_", "Lead or lag" },
        { "Link_calendar_", "Link calendar" },
        { "OK", "OK" },
        { "Predecessor_Successor_Link", "Predecessor Successor Link" },
        { "Predecessor_task_", "Predecessor task" },
        { "Relation_", "Relation" },
        { "Successor_task_", "Successor task" },
    };
}
