package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.User.
 */
public class User_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Changes_to_your_rights_will", "Changes to your rights will" },
        { "Checking_for_uniqueness_of", "Checking for uniqueness of" },
        { "Cost_", "Cost" },
        { "ID_0_is_not_unique_", "ID {0} is not unique" },
        { "ID_must_not_be_blank", "ID must not be blank" },
        { "Invalid_Hex_Password", "Invalid Hex Password" },
        { "Invalid_Logins_input_error", "Invalid Logins input error" },
        { "Invalid_email_address", "Invalid email address" },
        { "It_could_not_be_determined", "It could not be determined" },
        { "Locking_User_", "Locking User" },
        { "Login_ID_0_is_not_unique_", "Login ID {0} is not unique" },
        { "Login_ID_must_not_be_blank", "Login ID must not be blank" },
        { "Org_", "Org" },
        { "Org_1", "Org {1}" },
        { "Organization", "Organization" },
        { "Organization_0_did_not", "Organization {0} did not" },
        { "Organization_0_does_not", "Organization {0} does not" },
        { "PSNext", "The program" },
        { "Pending_Organization_0_does", "Pending Organization {0} does" },
        { "Pending_User_Organization", "Pending User Organization" },
        { "Proj_", "Proj" },
        { "Resource", "Resource" },
        { "Resource_", "Resource" },
        { "Role_should_be_one_of_the", "Role should be one of the" },
        { "Suppress_subsequent_error", "Suppress subsequent error" },
        { "UNDEFINED", "UNDEFINED" },
        { "Unable_to_lock_user_", "Unable to lock user" },
        { "User", "User" },
        { "User_name_cannot_be_blank_", "User name cannot be blank" },
        { "User_name_cannot_be_blank_1", "User name cannot be blank {1}" },
        { "User_name_cannot_be_blank_2", "User name cannot be blank {2}" },
        { "WP_", "WP" },
        { "XML_Bad_Rights_Format", "XML Bad Rights Format" },
        { "XML_Rights_Violation", "XML Rights Violation" },
        { "XML_Role_Violation", "XML Role Violation" },
        { "You_are_attempting_to_edit", "You are attempting to edit" },
        { "Person", "Person" },
        { "The_currently_logged_in_user", "The currently logged in user" },
        { "The_given_resource_has_not", "The given resource has not" },
        { "The_given_resource_is_already", "The given resource is already" },
        { "You_cannot_remove_rights_from", "You cannot remove rights from" },
        { "You_cannot_specify_a_new_role", "You cannot specify a new role" },
        { "You_must_specify_a_valid_Organization_", "You must specify a valid Organization" },
        { "You_must_supply_a_valid_Session", "You must supply a valid Session" },
        { "_0_is_not_a_valid_user_role_", "{0} is not a valid user role" },
        { "Access_Rights_Role", "Access Rights Role" },
        { "Cost_Permissions", "Cost Permissions" },
        { "Doc_Permissions", "Document Permissions" },
        { "Email_Address_1", "Email Address 1" },
        { "Email_Address_2", "Email Address 2" },
        { "Email_Address_3", "Email Address 3" },
        { "First_Name", "First Name" },
        { "Host", "Host" },
        { "ID", "ID" },
        { "InvalidLogins_ID", "Invalid Logins" },
        { "Issue_Permissions", "Issue Permissions" },
        { "Last_Name", "Last Name" },
        { "Logged_In", "Logged In" },
        { "LoginLockout_ID", "Login Lockout" },
        { "Login_ID", "Login ID" },
        { "Mapped_Pending_Organization", "Mapped Pending Organization" },
        { "Middle_Name", "Middle Name" },
        { "Name", "Name" },
        { "OrgHistory", "Organization History" },
        { "Organization_Permissions", "Organization Permissions" },
        { "Pending_Organization", "Pending Organization" },
        { "Port", "Port" },
        { "PrimaryID", "Primary ID" },
        { "Project_Permissions", "Project Permissions" },
        { "Resource_Permissions", "Resource Permissions" },
        { "Tokens", "Tokens" },
        { "WP_Permissions", "Work Package Permissions" },
    };
}
