/*
 * Maps the organization tree view's permission titles, locking and sort labels and prompts to
 * English text.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.OrgTreeView.
 */
public class OrgTreeView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Three values are MessageFormat patterns, e.g. "Cost_Item_Permissions_0_" with "Dept A" gives
     * "Cost Item Permissions Dept A". Twelve keys also appear in the reorganization tree view
     * bundle; each bundle is loaded separately, so editing a value here does not change the other.
     */
    static final Object[][] contents = {
        { "A_newer_version_of_the_Organization", "A newer version of the Organization" },
        { "Cost_Item_Permissions_0_", "Cost Item Permissions {0}" },
        { "Document_Permissions_", "Document Permissions" },
        { "Issue_Permissions_", "Issue Permissions" },
        { "Locking_selected", "Locking selected" },
        { "OrgTreePrefListName", "Organization Tree" },
        { "Resource_Permissions_0_", "Resource Permissions {0}" },
        { "Sort", "Sort" },
        { "Spreadsheet", "Spreadsheet" },
        { "User_Permissions_", "User Permissions" },
        { "Would_you_like_to_propagate", "Would you like to propagate" },
        { "You_do_not_have_permission", "You do not have permission" },
        { "_0_currently_has_permission", "{0} currently has permission" },
        { "Change_Permissions", "Change Permissions" },
    };
}
