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

    static final Object[][] contents = {
        { "WorkOfflineMnu", "Work Offline" },
        { "WorkOfflineMnuDesc", "Work Offline Mnu Description" },
        { "WorkOnlineMnu", "Work Online" },
        { "WorkOnlineMnuDesc", "Work Online Mnu Description" },
    };
}
