/*
 * Maps nine message keys to English texts for creating, editing and deleting users. Three of them
 * have a {0} slot that the caller fills before display.
 */
package com.selsaza.psnext_en.sysadmin;

import java.util.ListResourceBundle;

/** English texts of sysadmin.UserGridDataModel. */
public class UserGridDataModel_en extends ListResourceBundle {
    protected Object[][] getContents() {
        // If formatted with MessageFormat, You_are_about_to_delete_user with the argument admin
        // gives "You are about to delete user admin. Continue?".
        return new Object[][] {
            { "Cancel_User_Creation", "Cancel User Creation" },
            { "Cancel_User_Edit", "Cancel User Edit" },
            { "Cancel_creation_of_current", "Cancel creation of current" },
            { "Cancel_edit_of_current_user", "Cancel edit of current user" },
            { "Delete_User", "Delete User" },
            { "Person", "Person" },
            { "Save_changes_to_user_0_", "Save changes to user {0} " },
            { "You_are_about_to_delete_user", "You are about to delete user {0}. Continue?" },
            { "You_do_not_have_permission", "You do not have permission {0}" },
        };
    }
}
