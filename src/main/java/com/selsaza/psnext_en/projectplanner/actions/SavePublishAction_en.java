/*
 * Holds five English strings for a save-and-publish command, served by ListResourceBundle key
 * lookup.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.SavePublishAction.
 */
public class SavePublishAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * SaveAndPublishProj_ uses MessageFormat placeholder syntax, so formatting it with the
     * argument Plan A gives Save and Publish Plan A.
     */
    static final Object[][] contents = {
        { "SaveAndPublish", "Save And Publish" },
        { "SaveAndPublish_the_current", "Save and publish the current project" },
        { "SimpleName", "Save and Publish" },
        { "defaultRefFieldName", "Project" },
        { "SaveAndPublishProj_", "Save and Publish {0}" },
    };
}
