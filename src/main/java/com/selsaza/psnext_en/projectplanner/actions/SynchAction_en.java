/*
 * Holds the English menu text and description for synchronizing with the offline database,
 * returned as one static key/value array.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.SynchAction.
 */
public class SynchAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "SynchroMnu", "Synchronize..." },
        { "SynchroMnuDesc", "Synchronize projects with the offline database" },
    };
}
