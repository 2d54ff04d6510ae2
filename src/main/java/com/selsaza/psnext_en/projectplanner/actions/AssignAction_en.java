/*
 * English caption and description text for the assign command, served by exact key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.AssignAction.
 */
public class AssignAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Assign", "Assign" },
        { "Make_assignments_on", "Make assignments on" },
    };
}
