/*
 * Supplies the English strings of the access panel. These include labels for access lists, roles
 * and field sets, buttons such as Add and Remove, and validation and confirmation messages. None
 * of its values carries an ampersand.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.AccessPanel.
 */
public class AccessPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        // Returns the same static array on every call. ListResourceBundle builds its lookup map
        // from it the first time a key is requested, and it throws NullPointerException if any key
        // or value is null.
        return contents;
    }

    /**
     * Near-duplicate keys such as Name and Name_, Role and RoleName, or Add_ and Add_Access are
     * all separate entries. Three values carry a {0} slot: Invalid_email_address_0 with abc gives
     * Invalid email address abc, and At_least_one_must_have_0_permission_set with Write gives At
     * least one must have Write permission set.
     */
    static final Object[][] contents = {
        { "Access", "Access" },
        { "Access_Control_List", "Access Control List" },
        { "Add_", "Add" },
        { "Add_Access", "Add Access" },
        { "Add_External", "Add External" },
        { "Add_External_Email", "Add External Email" },
        { "Add_Field_Sets", "Add Field Sets" },
        { "Add_Recipient", "Add Recipient" },
        { "Add_valid_email_label", "Add valid email label" },
        { "At_least_one_must_have_0_permission_set", "At least one must have {0} permission set" },
        { "BlankNameErr", "Please enter a name." },
        { "Category_", "Category" },
        { "Clear_all", "Clear all" },
        { "Duplicate_field", "Duplicate field" },
        { "Duplicate_field_set", "Duplicate field set" },
        { "FieldGrid_Name", "Field" },
        { "FieldSets", "Field Sets" },
        { "Field_not_found", "Field not found" },
        { "Field_set_not_found", "Field set not found" },
        { "Fields", "Fields" },
        { "General", "General" },
        { "Implicit_User", "Implicit User" },
        { "Invalid_email_address_0", "Invalid email address {0}" },
        { "List_has_no_members_", "List has no members" },
        { "Name", "Name" },
        { "Name_", "Name" },
        { "No_Access_For_Cur_User", "No Access For Cur User" },
        { "Object_edit_tooltip", "Object edit tooltip {0}" },
        { "Permission_Role_", "Permission Role" },
        { "Read", "Read" },
        { "Remove", "Remove" },
        { "Reset_Default", "Reset Default" },
        { "Reset_Default_Msg", "The access list was saved as the default." },
        { "Role", "Role" },
        { "RoleName", "Role" },
        { "RoleNameTip", "The permission role" },
        { "Roles_", "Roles" },
        { "Save_as_Default", "Save as Default" },
        { "Set_By", "Set By" },
        { "Set_to_Default_Msg", "The access list was set to the default." },
        { "Set_to_default", "Set to default" },
        { "Show_implicit_user_access", "Show implicit user access" },
        { "The_name_must_be_unique", "The name must be unique" },
        { "Write", "Write" },
        { "You_have_requested_the_removal", "You have requested the removal" },
    };
}
