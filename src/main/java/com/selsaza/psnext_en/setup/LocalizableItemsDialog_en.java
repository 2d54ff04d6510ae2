/*
 * Holds English text for a dialog that edits localizable item text across many setup areas. It
 * covers the area names, import and export labels, duplicate and lock-failure messages, and
 * read-only notes. Unlike its neighbours, it builds the table once in a static field and hands
 * that same array to ListResourceBundle each time getContents is called.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/**
 * English strings of setup.LocalizableItemsDialog.
 */
public class LocalizableItemsDialog_en extends ListResourceBundle
{
    /**
     * Returns the shared array rather than a new one. ListResourceBundle reads it on the first
     * lookup and copies the pairs into its own table, so later edits to the array do not reach a
     * bundle that has already loaded.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The field is package-visible and built at class initialisation, so other classes in this
     * package can read the same rows. Duplicate_value_0_1, Key_0_Value_1 and Key_not_found_0_1
     * take {0} and {1}; with MessageFormat, key k and value v, Key_0_Value_1 reads Key k Value v.
     * The final Cancel and Close rows break the alphabetical order, which lookup ignores.
     * Base_Name shows Base Text, so callers must use the key, not the text.
     */
    static final Object[][] contents = {
        { "Bad_key_0", "Bad key {0}" },
        { "Base_Name", "Base Text" },
        { "Basename_must_not_be_blank", "Basename must not be blank" },
        { "Calendars", "Calendars" },
        { "Clear_selected_rows", "Clear selected rows" },
        { "Collection_label", "Collection label" },
        { "Collections", "Collections" },
        { "Corp_Perferences", "Corp Perferences" },
        { "Cost_Data", "Cost Data" },
        { "Data_Views", "Data Views" },
        { "Dupe_uids_found_prompt", "Dupe uids found prompt" },
        { "Duplicate_base_value_0_1", "Duplicate base value {0} {1}" },
        { "Duplicate_keys_0", "Duplicate keys {0}" },
        { "Duplicate_value_0_1", "Duplicate value {0} {1}" },
        { "Duplicate_values", "Duplicate values" },
        { "Duplicates_detected", "Duplicates detected" },
        { "Email", "Email" },
        { "Export_file", "Export file" },
        { "Export_from_this_column", "Export from this column" },
        { "Failed_to_get_locks_for_0", "Failed to get locks for {0}" },
        { "Failed_updates", "Failed updates" },
        { "Fields", "Fields" },
        { "File_ecoding_not_supported_0", "File ecoding not supported {0}" },
        { "Filter_type", "Filter type" },
        { "Find_text_in_this_column", "Find text in this column" },
        { "Fiscal_Periods", "Fiscal Periods" },
        { "Forms", "Forms" },
        { "Forms_lock_failed", "Forms lock failed" },
        { "Help", "Help" },
        { "Import_file", "Import file" },
        { "Import_file_has_wrong_langcode", "Import file has wrong langcode" },
        { "Import_file_missing_langcode", "Import file missing langcode" },
        { "Import_file_missing_langcode_utf8", "Import file missing langcode utf" },
        { "Import_into_this_column", "Import into this column" },
        { "Import_results", "Import results" },
        { "Import_results_msg", "Import results msg {0}" },
        { "Ini_files", "Ini files" },
        { "Interlink_Maps", "Interlink Maps" },
        { "Item_currently_locked", "Item currently locked" },
        { "Item_name_is_not_unique", "Item name is not unique" },
        { "Key_0_Value_1", "Key {0} Value {1}" },
        { "Key_not_found_0_1", "Key not found {0} {1}" },
        { "Localizable_Title", "Localizable Items" },
        { "Location", "Location" },
        { "Logs", "Logs" },
        { "No_duplicates_detected", "No duplicates detected" },
        { "Note_label", "Note: items marked *** are read only (their text or its UID is not set)." },
        { "OK", "OK" },
        { "Permission_Roles", "Permission Roles" },
        { "Portfolio_Filters", "Portfolio Filters" },
        { "Project_Validation_Rules", "Project Validation Rules" },
        { "Props_not_found", "Props not found" },
        { "Read_only_items_try_save", "Some items are read only because their UID is not set. Save them now to set their UIDs?" },
        { "Report_Categories", "Report Categories" },
        { "Reports", "Reports" },
        { "ScheduledJobs_lock_failed", "Scheduled Jobs lock failed" },
        { "Scheduled_Jobs", "Scheduled Jobs" },
        { "Static_Reports", "Static Reports" },
        { "Still_read_only_items", "Some items are still read only (marked ***)." },
        { "Style_Sheets", "Style Sheets" },
        { "Table_Lookup", "Table Lookup" },
        { "Types", "Types" },
        { "UI_Commands", "UI Commands" },
        { "User_Roles", "User Roles" },
        { "Value_not_unique_0_1", "Value not unique {0} {1}" },
        { "Workflows", "Workflows" },
        { "Workspaces", "Workspaces" },
        { "XML_Export_Scenarios", "XML Export Scenarios" },
        { "Cancel", "Cancel" },
        { "Close", "Close" },
    };
}
