/*
 * Supplies English captions for the master options dialog: its buttons, its title and the names of
 * its option pages, as a list-based resource bundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.UserOptionsMasterDialog.
 */
public class UserOptionsMasterDialog_en extends ListResourceBundle
{
    /**
     * Returns the static table; ListResourceBundle builds its key lookup from these pairs, and a
     * key missing here falls to a parent bundle if one exists.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Help and _Help both resolve to "Help", so either key works for a help caption. The page
     * names run from Approval to Users, while Apply, OK, Cancel and Close label the dialog's
     * buttons.
     */
    static final Object[][] contents = {
        { "Apply", "Apply" },
        { "Approval", "Approval" },
        { "Assignment_options", "Assignment options" },
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "Collaboration", "Collaboration" },
        { "Cost_Items", "Cost Items" },
        { "Default_time_scales", "Default time scales" },
        { "Documents", "Documents" },
        { "Email", "Email" },
        { "Favorites", "Favorites" },
        { "Footers", "Footers" },
        { "Global", "Global" },
        { "Global_Options", "Global Options" },
        { "Headers", "Headers" },
        { "Help", "Help" },
        { "My_Work", "My Work" },
        { "OK", "OK" },
        { "Options", "Options" },
        { "Page_Setup", "Page Setup" },
        { "Projects", "Projects" },
        { "Reports", "Reports" },
        { "Resources", "Resources" },
        { "Users", "Users" },
        { "_Help", "Help" },
    };
}
