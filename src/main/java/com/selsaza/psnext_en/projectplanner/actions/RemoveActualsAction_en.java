/*
 * English description and menu label for removing the actuals of the selected tasks, served by key
 * through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.RemoveActualsAction.
 */
public class RemoveActualsAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "RemActualsDesc", "Remove the actuals of the selected tasks" },
        { "RemActualsMnu", "Remove Actuals" },
    };
}
