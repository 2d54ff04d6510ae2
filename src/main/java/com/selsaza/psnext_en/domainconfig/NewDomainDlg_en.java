/*
 * Provides English texts for the new domain dialog, where a domain is given a name, alias,
 * protocol, host, port and context. It also holds the messages for a blank or bad host or context,
 * a name that already exists, a bad or missing servlet URL, and a clash with an alias.
 */
package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.NewDomainDlg. */
public class NewDomainDlg_en extends ListResourceBundle {
    /**
     * Domain_matches_alias takes one {0} slot for the alias it clashes with.
     * Domain_name_already_exists_ and Missing_ServletURL_parameter_ end in a colon and a space for
     * an appended value. URL_appears_to_be_in_error_nMake holds a newline that splits its text
     * over two lines.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "Application_server_context_", "Application server context: " },
            { "Application_server_host_name_", "Application server host name: " },
            { "Bad_URL_found_initialized", "Bad URL found initialized" },
            { "Cancel", "Cancel" },
            { "Context_name_must_not_be_blank_", "Context name must not be blank " },
            { "Context_name_should_not_contain", "Context name should not contain" },
            { "Copy_database_driver_info", "Copy database driver info" },
            { "Domain_Alias_", "Domain Alias: " },
            { "Domain_matches_alias", "Domain matches alias {0}" },
            { "Domain_name_already_exists_", "Domain name already exists: " },
            { "Host_name_must_not_be_blank_", "Host name must not be blank " },
            { "Host_name_should_not_contain", "Host name should not contain" },
            { "Missing_ServletURL_parameter_", "Missing ServletURL parameter: " },
            { "OK", "OK" },
            { "PSNext_URL", "The program URL" },
            { "Port_80_assumed_if_blank_", "Port 80 assumed if blank " },
            { "Port_must_be_a_valid_integer_", "Port must be a valid integer " },
            { "Protocol_", "Protocol: " },
            { "URL_appears_to_be_in_error", "URL appears to be in error" },
            { "URL_appears_to_be_in_error_nMake", "URL appears to be in error\nMake" },
            { "URL_sample_desc", "URL sample desc" },
            { "_Create_empty_", "Create empty: " },
            { "_optional_", "Optional: " },
        };
    }
}
