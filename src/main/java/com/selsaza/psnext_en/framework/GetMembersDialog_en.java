/*
 * Supplies English labels, tips and messages for choosing members, users, resources and generic
 * entries from an organization, including hints for bulk selection.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.GetMembersDialog.
 */
public class GetMembersDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Values follow their keys with underscores shown as spaces, and the leading underscore of
     * _Help is dropped. No value holds a {0} placeholder, so none needs formatting. Lookups are
     * case-sensitive, so Help would not find _Help.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "FindBtn", "Find" },
        { "Generic", "Generic" },
        { "Members", "Members" },
        { "OK", "OK" },
        { "Resource", "Resource" },
        { "Select_all_members_", "Select all members" },
        { "Select_all_resources_", "Select all resources" },
        { "Select_all_users_", "Select all users" },
        { "Select_all_users_under_this", "Select all users under this" },
        { "Select_to_add_this_generic", "Select to add this generic" },
        { "Select_to_add_this_person_", "Select to add this person" },
        { "Select_to_add_this_user_", "Select to add this user" },
        { "Use_ctrl_click_or_shift_click", "Use ctrl click or shift click" },
        { "User", "User" },
        { "_Help", "Help" },
        { "select_entire_Organization", "select entire Organization" },
        { "Must_select_a_member", "Must select a member" },
        { "Org_Generic_Users_Node", "Org Generic Users Node" },
    };
}
