/*
 * Supplies English names for the predefined user roles, along with "Custom", "No Rights" and the
 * default name for a new role.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.UserRoleObject.
 */
public class UserRoleObject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The role keys resolve to their names with underscores turned into spaces. The exception is
     * DefaultRoleName, which resolves to "New Workspace" rather than anything containing "role".
     */
    static final Object[][] contents = {
        { "Cost_Item_Administrator", "Cost Item Administrator" },
        { "Custom", "Custom" },
        { "No_Rights", "No Rights" },
        { "Non_User", "Non User" },
        { "Project_Creator", "Project Creator" },
        { "Project_Manager", "Project Manager" },
        { "Project_Planner", "Project Planner" },
        { "Report_Administrator", "Report Administrator" },
        { "Resource_Manager", "Resource Manager" },
        { "Super_User", "Super User" },
        { "System_Administrator", "System Administrator" },
        { "Team_Member", "Team Member" },
        { "User_Administrator", "User Administrator" },
        { "DefaultRoleName", "New Workspace" },
    };
}
