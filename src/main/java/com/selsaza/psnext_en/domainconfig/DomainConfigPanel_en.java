/*
 * Provides English texts for the main configuration panel: database connection fields, the pool,
 * advanced and language dialogs, domain actions, the File and Help menus, and messages for saving,
 * license import and an unreachable server. Field labels carry their own trailing colon, so the
 * panel shows them as they are.
 */
package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.DomainConfigPanel. */
public class DomainConfigPanel_en extends ListResourceBundle {
    /**
     * Four entries take MessageFormat slots. License_added_0_1 with L and 50 gives "License L
     * added: 50 tokens. Save the configuration to keep it." Title_0, Server_not_reached_0 and
     * Save_failed_0 each take one value.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "Database_connection", "Database connection" },
            { "Database", "Database:" },
            { "JDBC_driver", "JDBC driver:" },
            { "JDBC_URL", "JDBC URL:" },
            { "Database_user", "Database user:" },
            { "Database_password", "Database password:" },
            { "Schema", "Schema:" },
            { "Catalog", "Catalog:" },
            { "Training_domains", "Training domains:" },
            { "Training_inactivity_timeout", "Training inactivity timeout (days):" },
            { "New_domain", "New domain..." },
            { "Apply", "Apply" },
            { "Pool_parameters", "Pool parameters..." },
            { "Advanced", "Advanced..." },
            { "Languages", "Languages..." },
            { "Test_connection", "Test connection" },
            { "Create_update_tables", "Create or update tables" },
            { "Domains", "Domains" },
            { "File", "File" },
            { "Save", "Save" },
            { "Reload", "Reload" },
            { "Import_license", "Import License..." },
            { "License_added_0_1", "License {0} added: {1} tokens. Save the configuration to keep it." },
            { "Exit", "Exit" },
            { "Help", "Help" },
            { "About", "About" },
            { "Title_0", "Configuration Utility - {0}" },
            { "Save_changes", "Save the changes to the configuration?" },
            { "Configuration_utility", "Configuration Utility" },
            { "Server_not_reached_0", "The server at {0} could not be reached." },
            { "Save_first", "Save the configuration first, so that the server uses it." },
            { "Save_failed_0", "The configuration could not be written to {0}." },
        };
    }
}
