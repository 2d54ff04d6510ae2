/*
 * Holds English menu labels and descriptions for switching between offline and online work, four
 * keys in all, looked up through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.WorkModeAction.
 */
public class WorkModeAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Offline and online entries come in label and description pairs, each under its own key.
     */
    static final Object[][] contents = {
        { "WorkOfflineMnu", "Work Offline" },
        { "WorkOfflineMnuDesc", "Work with the offline database, away from the server" },
        { "WorkOnlineMnu", "Work Online" },
        { "WorkOnlineMnuDesc", "Go back to the server and work online" },
    };
}
