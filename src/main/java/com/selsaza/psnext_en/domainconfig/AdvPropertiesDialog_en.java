/*
 * Holds English texts for the advanced properties dialog: its buttons, the domain and general
 * property sections, and the validation messages for bad charsets, ports, protocols, URLs, login
 * IDs, password hashes and property names.
 */
package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.AdvPropertiesDialog. */
public class AdvPropertiesDialog_en extends ListResourceBundle {
    /**
     * The key Property_Name maps to the shorter text Property. Domain_Note_ and General_Note_ end
     * in a colon and a space, so a note can follow on the same line. No entry here takes a
     * MessageFormat argument.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "Cancel", "Cancel" },
            { "Domain_Note_", "Domain Note: " },
            { "File_not_found", "File not found" },
            { "General_Note_", "General Note: " },
            { "Invalid_charset_entered", "Invalid charset entered" },
            { "Invalid_data_entered", "Invalid data entered" },
            { "Invalid_loginids_entered", "Invalid loginids entered" },
            { "Invalid_password_hash_entered", "Invalid password hash entered" },
            { "Invalid_port_entered", "Invalid port entered" },
            { "Invalid_prop_name", "Invalid prop name" },
            { "Invalid_protocol_entered", "Invalid protocol entered" },
            { "Invalid_url_entered", "Invalid url entered" },
            { "OK", "OK" },
            { "Password_hashing_changed_prompt", "Password hashing changed prompt" },
            { "Password_salting_changed_prompt", "Password salting changed prompt" },
            { "Prop_name_in_use", "Prop name in use" },
            { "Property_Name", "Property" },
            { "Property_Value", "Property Value" },
            { "Save_properties", "Save properties" },
            { "Domain_properties", "Domain properties" },
            { "General_properties", "General properties" },
        };
    }
}
