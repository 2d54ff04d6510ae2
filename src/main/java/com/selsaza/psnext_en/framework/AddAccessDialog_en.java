/*
 * Supplies English strings for the add access dialog: node labels for generic users and
 * organizations, add-button captions, and a selection error.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AddAccessDialog.
 */
public class AddAccessDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Generic_Users_Node with {0} set to 3 gives 3 Generic Users. Add_Selected_Org_s_and_User_s_1
     * uses only {1}, so a caller's first argument does not appear in it.
     */
    static final Object[][] contents = {
        { "0_1_Generic_Org", "{0} {1} Generic Org" },
        { "0_1_Generic_User", "{0} {1} Generic User" },
        { "Add_Selected_Org_s_and_User_s_", "Add Selected Org s and User s" },
        { "Add_Selected_Org_s_and_User_s_1", "Add Selected Org s and User s {1}" },
        { "Add_Selected_Org_s_and_or", "Add Selected Org s and or" },
        { "Add_Selected_User_s_", "Add Selected User s" },
        { "Generic_Orgs_Node", "{0} Generic Organizations" },
        { "Generic_Users_Node", "{0} Generic Users" },
        { "Must_select_a_member", "Must select a member" },
        { "OK", "OK" },
        { "Orgs", "Orgs" },
        { "Orgs_SubOrgs", "Orgs SubOrgs" },
        { "Users_", "Users" },
    };
}
