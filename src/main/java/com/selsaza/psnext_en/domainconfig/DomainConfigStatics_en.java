/*
 * Holds English messages for configuration file and license handling. They cover missing config
 * files, signature mismatches, decryption and read failures, permission denials, and
 * license-not-added reasons that are numbered by rc suffix. Each rc key takes the same single {0}
 * value, and the keys differ only in their suffix.
 */
package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.DomainConfigStatics. */
public class DomainConfigStatics_en extends ListResourceBundle {
    /**
     * Texts that end in a colon and a space, such as Config_signature_ and Given_signature_,
     * expect a value to be appended. Those that start with a newline, such as
     * _nFile_will_be_displayed_in, continue a longer message on a new line.
     * Parameters_could_not_be_refreshed_n ends in a newline instead, so appended detail starts
     * below it.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "Config_file_", "Config file: " },
            { "Config_signature_", "Config signature: " },
            { "Configuration_file_not_found_", "Configuration file not found: " },
            { "Could_not_get_domain_config", "Could not get domain config" },
            { "Domain", "Domain" },
            { "Error_decrypting_Domain_license", "Error decrypting Domain license" },
            { "Error_decrypting_License_information_", "Error decrypting License information: " },
            { "Failed_to_create_config_file", "Failed to create config file" },
            { "Failed_while_reading_data", "Failed while reading data" },
            { "Given_file_signature_does", "Given file signature does" },
            { "Given_signature_", "Given signature: " },
            { "License_was_not_added_rc1", "License was not added rc1 {0}" },
            { "License_was_not_added_rc10", "License was not added rc10 {0}" },
            { "License_was_not_added_rc2", "License was not added rc2 {0}" },
            { "License_was_not_added_rc3", "License was not added rc3 {0}" },
            { "License_was_not_added_rc4", "License was not added rc4 {0}" },
            { "License_was_not_added_rc5", "License was not added rc5 {0}" },
            { "License_was_not_added_rc6", "License was not added rc6 {0}" },
            { "Number_format_error", "Number format error" },
            { "Parameters_could_not_be_refreshed_n", "Parameters could not be refreshed\n" },
            { "Write_access_is_not_available", "Write access is not available" },
            { "You_do_not_have_permission", "You do not have permission" },
            { "You_do_not_have_system_permission", "You do not have system permission" },
            { "You_will_have_to_re_install", "the license is not valid; you will have to re-install it." },
            { "_nFile_will_be_displayed_in", "\nFile will be displayed in" },
            { "_nTherefore_any_changes_can", "\nTherefore any changes can" },
            { "_n_Check_directory_permissions", "\nCheck directory permissions" },
        };
    }
}
