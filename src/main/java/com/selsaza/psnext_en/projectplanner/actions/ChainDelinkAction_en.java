/*
 * English menu label and description for removing the links between selected tasks, served by key
 * from a ListResourceBundle table.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.ChainDelinkAction.
 */
public class ChainDelinkAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "ChainDelinkMnu", "Chain Delink" },
        { "ChainDelinkMnuDesc", "Remove the links between the selected tasks" },
    };
}
