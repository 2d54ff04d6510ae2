/*
 * Supplies English values for two keys; ListResourceBundle reads this table on first lookup and
 * answers later lookups from its map.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.AddAssignmentsAction.
 */
public class AddAssignmentsAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Add_project_or_non", "Add project or non" },
        { "_Add_Assignment", "Add Assignment" },
    };
}
