/*
 * Supplies English text for the startup sequence as a list-based resource bundle. The text covers
 * domain and instance checks, database, server and client version mismatches, training-domain
 * handling and login or authentication failures. Values with numbered braces are
 * MessageFormat-style patterns whose arguments are supplied at lookup time.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.StartupDataProcessor.
 */
public class StartupDataProcessor_en extends ListResourceBundle
{
    /**
     * Lookups that miss this table go to a parent bundle if one is set, and otherwise throw
     * MissingResourceException.
     */
    @Override
    protected Object[][] getContents()
    {
        // Returns the static table itself, so every instance of this bundle reads the same rows.
        return contents;
    }

    /**
     * Training_domains_expire_0_ uses four arguments. With 30, T7, a date text D and 30 it reads
     * "Training domains expire after 30 days without use. Your training domain T7 expires on D;
     * each log-in keeps it for another 30 days." The plain words "login" and "training domain" can
     * fill a slot such as the {0} in "Bad {0} ID or password", giving "Bad login ID or password".
     * If any value here ever holds an apostrophe and is passed through MessageFormat, the
     * apostrophe must be doubled, because a single quote starts a quoted section.
     */
    static final Object[][] contents = {
        { "could_not_find_domain", "Could not find domain {0}" },
        { "inactive_domain", "Inactive domain" },
        { "PSNext_is_exiting", "The program is exiting" },
        { "bad_instance", "Bad instance {0}" },
        { "database_failure", "Database failure {0}" },
        { "The_database_version_", "The database version {0}" },
        { "The_server_version_", "The server version {0}" },
        { "The_server_version2_", "The server version2 {0}" },
        { "The_client_version_", "The client version {0}" },
        { "Please_exit_all_of_your_browser", "Please exit all of your browser" },
        { "Please_use_your_Java_Web_Start", "Please use your Java Web Start" },
        { "You_need_to_get_a_more_recent", "You need to get a more recent" },
        { "login_ID_not_in_user_list", "Login ID not in user list" },
        { "login_ID_not_in_training_domain", "Login ID not in training domain {0}" },
        { "bad_training_domain_ID", "Bad training domain ID {0}" },
        { "There_are_no_free_training", "There are no free training domains." },
        { "Training_domains_expire_0_", "Training domains expire after {0} days without use. Your training domain {1} expires on {2}; each log-in keeps it for another {3} days." },
        { "Welcome_back_to_your_0_training", "Welcome back to your training domain {0}." },
        { "Would_you_like_to_preserve", "Would you like to preserve the data of your last session?" },
        { "Welcome_to_your_new_PSNext", "Welcome to your new program" },
        { "training_domain", "training domain" },
        { "login", "login" },
        { "bad_ID_and_or_password", "Bad {0} ID or password" },
        { "no_auth_response", "No auth response" },
        { "401_authentication_failed", "401 authentication failed {0}" },
        { "missing_authentication_file", "Missing authentication file" },
        { "403_access_forbidden", "403 access forbidden" },
        { "HTTPS_failed_to_relogin", "HTTPS failed to relogin" },
        { "701_authentication_failed", "701 authentication failed" },
        { "702_authentication_failed", "702 authentication failed" },
        { "703_authentication_failed", "703 authentication failed" },
        { "704_authentication_failed", "704 authentication failed" },
        { "password_decrypt_error", "Password decrypt error" },
        { "unexpected_auth_error", "Unexpected auth error" },
        { "The_client_version_0_you", "The client version {0} you" },
        { "options_problem", "Options problem" },
        { "The_login_ID_and_or_password", "The login ID and or password" },
    };
}
