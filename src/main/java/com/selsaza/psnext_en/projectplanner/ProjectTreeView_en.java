/*
 * Holds the English menu labels and tooltips for opening, closing, activating, deactivating,
 * saving and publishing projects, served through ListResourceBundle from the table getContents
 * returns.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ProjectTreeView.
 */
public class ProjectTreeView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Every key ending in _Tip holds the same text as the key without that suffix, so a tooltip
     * always matches its menu label. Lookups are case-sensitive, so Open_for_readonly and
     * Open_For_Readonly would be different keys, and a misspelt key raises
     * MissingResourceException unless a parent bundle has it.
     */
    static final Object[][] contents = {
        { "Activate", "Activate" },
        { "Activate_Selected", "Activate Selected" },
        { "Activate_Selected_Tip", "Activate Selected" },
        { "Close", "Close" },
        { "Close_Selected", "Close Selected" },
        { "Close_Selected_Tip", "Close Selected" },
        { "Deactivate", "Deactivate" },
        { "Deactivate_Selected", "Deactivate Selected" },
        { "Deactivate_Selected_Tip", "Deactivate Selected" },
        { "Open", "Open" },
        { "Open_Selected", "Open Selected" },
        { "Open_Selected_Tip", "Open Selected" },
        { "Open_for_readonly", "Open for readonly" },
        { "Open_for_readonly_Tip", "Open for readonly" },
        { "Publish", "Publish" },
        { "Publish_Selected", "Publish Selected" },
        { "Publish_Selected_Tip", "Publish Selected" },
        { "Save", "Save" },
        { "Save_and_Publish", "Save and Publish" },
        { "Save_Selected", "Save Selected" },
        { "Save_Selected_Tip", "Save Selected" },
        { "Save_and_Publish_Selected", "Save and Publish Selected" },
        { "Save_and_Publish_Selected_Tip", "Save and Publish Selected" },
    };
}
