/*
 * English strings for setting project and work package permissions, served as a
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.PermissionAction.
 */
public class PermissionAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * PermissionsDlg takes two arguments; for example, "{0} Permissions: {1}" with Project and X
     * yields "Project Permissions: X".
     */
    static final Object[][] contents = {
        { "Permissions", "Permissions" },
        { "PermissionsDlg", "{0} Permissions: {1}" },
        { "ProjType", "Project" },
        { "Project_Permissions", "Project Permissions" },
        { "Set_Project_Permissions", "Set Project Permissions" },
        { "WPType", "Work Package" },
        { "Work_Package_Permissions", "Work Package Permissions" },
    };
}
