/*
 * Provides English texts for the domain alias dialog, which takes an application server host, port
 * and context. It also holds messages for blank or malformed entries, for too many wildcards, and
 * for an alias that clashes with a domain or another alias.
 */
package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.DomainAliasDlg. */
public class DomainAliasDlg_en extends ListResourceBundle {
    /**
     * Alias_matches_alias has one {0} slot for the alias it clashes with.
     * _nAn_alias_must_not_match starts with a newline, so when it is appended to another message
     * it begins a new line. Several texts end in a space so that a value can be joined directly.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "Alias_matches_alias", "Alias matches alias {0}" },
            { "Alias_matches_domain", "Alias matches domain" },
            { "Application_server_context_", "Application server context: " },
            { "Application_server_host_name_", "Application server host name: " },
            { "Cancel", "Cancel" },
            { "Context_name_must_not_be_blank_", "Context name must not be blank " },
            { "Context_name_should_not_contain", "Context name should not contain" },
            { "Domain_Alias", "Domain Alias" },
            { "Host_name_must_not_be_blank_", "Host name must not be blank " },
            { "Host_name_should_not_contain", "Host name should not contain" },
            { "Instructions_", "Instructions: " },
            { "OK", "OK" },
            { "PSNext_URL", "The program URL" },
            { "Port_80_assumed_if_blank_", "Port 80 assumed if blank " },
            { "Port_must_be_a_valid_integer_", "Port must be a valid integer " },
            { "The_host_name_port_number_", "The host name port number " },
            { "Too_many_context_wildcards", "Too many context wildcards" },
            { "Too_many_host_wildcards", "Too many host wildcards" },
            { "_nAn_alias_must_not_match", "\nAn alias must not match" },
            { "access_PSNext_as_follows_", "Access the program as follows: " },
        };
    }
}
