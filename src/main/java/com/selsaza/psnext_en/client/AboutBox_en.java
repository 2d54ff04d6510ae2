/*
 * Supplies English labels for an About dialog that reports client and server versions, database
 * connection details, license fields and memory use, built as one key-to-text table.
 */
package com.selsaza.psnext_en.client;

import java.util.ListResourceBundle;

/** English texts of client.AboutBox. */
public class AboutBox_en extends ListResourceBundle {
    /**
     * Protected access matches the inherited getContents; ListResourceBundle calls it once on
     * first lookup and keeps the pairs in its own map, so the array built on each call is read a
     * single time per bundle instance.
     */
    protected Object[][] getContents() {
        // Memory_Value takes three numbers; with 2048, 4096 and 8192, MessageFormat in an English
        // locale yields 2,048 KB used of 4,096 KB (8,192 KB max). Locale_version maps to an empty
        // string, so it resolves without error.
        return new Object[][] {
            { "About", "About" },
            { "Catalog", "Catalog" },
            { "Clear_Stats", "Clear Stats" },
            { "Client_Environment_", "Client Environment: " },
            { "Client_version_", "Client version: " },
            { "Collections_Installed_", "Collections Installed: " },
            { "Config_Path", "Config Path" },
            { "Connection_Type", "Connection Type" },
            { "Customer_Name_", "Customer Name: " },
            { "Customer_Number_", "Customer Number: " },
            { "DataSource_Connection", "DataSource Connection" },
            { "DataSource_Name", "Data Source Name" },
            { "Database", "Database" },
            { "Domain_Path", "Domain Path" },
            { "Driver_Connection", "Driver Connection" },
            { "Environment", "Environment" },
            { "Help", "Help" },
            { "Instance_name", "Instance name" },
            { "Issued_", "Issued: " },
            { "JDBC_Driver", "JDBC Driver" },
            { "JDBC_Driver_version", "JDBC Driver version" },
            { "JDBC_URL", "JDBC URL" },
            { "License", "License" },
            { "Locale_version", "" },
            { "Locale_version_label", "Locale version: " },
            { "Memory_Usage", "Memory Usage" },
            { "Memory_Value", "{0} KB used of {1} KB ({2} KB max)" },
            { "Metrics", "Metrics" },
            { "Min_Required_Server", "Min Required Server" },
            { "OK", "OK" },
            { "Property_Name", "Property" },
            { "Save_To_File_", "Save To File: " },
            { "Schema", "Schema" },
            { "Schema_Version", "Schema Version" },
            { "Serial_", "Serial: " },
            { "Server_Environment_", "Server Environment: " },
            { "Server_URL_", "Server URL: " },
            { "Server_version_", "Server version: " },
            { "Session_ID_", "Session ID: " },
            { "Sol_Name", "Solution" },
            { "Sol_Version", "Sol Version" },
            { "User_Name_", "User Name: " },
            { "Value", "Value" },
        };
    }
}
