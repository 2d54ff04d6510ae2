/*
 * English messages for loading configuration files: errors when adding columns, warnings about
 * skipped sections and versions, prompts for exposed columns, and category names. Most of the
 * messages take MessageFormat arguments by index, and several end in a newline so that a list can
 * follow them. The ALTER_ERROR keys also appear in the DefineFieldsPanel bundle with other text,
 * and each bundle answers only for its own keys.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.ConfigItems. */
public class ConfigItems_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// The ALTER_ERROR rows take the column as {0} and the table as {1}: with COST and TASKS,
		// ALTER_ERROR_INSERT_COL_EXISTS reads "Column COST already exists in table TASKS.".
		// ALTER_ERROR_INSERT_INVALID_TABLE places {1} before {0} in its text but keeps the same
		// argument order. Existing_Exposed_Field takes four arguments in this order: table, field,
		// existing column and the column not created.
		return new Object[][] {
			{ "ALTER_ERROR_INSERT_COL_EXISTS", "Column {0} already exists in table {1}." },
			{ "ALTER_ERROR_INSERT_COL_TYPE_MISMATCH", "Column {0} of table {1} exists with another data type." },
			{ "ALTER_ERROR_INSERT_EXCEPTION", "Column {0} could not be added to table {1}." },
			{ "ALTER_ERROR_INSERT_INVALID_TABLE", "Table {1} of column {0} does not exist." },
			{ "ALTER_ERROR_UNKOWN", "Unknown error while adding column {0} to table {1}." },
			{ "CFG_has_no_valid_sections_", "CFG has no valid sections" },
			{ "CFG_section_0_skipped_", "Section {0} (version {1}) was skipped; this version is {2}.\n" },
			{ "CFG_warning_dlg_title", "Configuration file warnings" },
			{ "Calendars", "Calendars" },
			{ "Copy", "Copy" },
			{ "Create_Exposed_Col", "Create the database column {0} in table {1} for field {2}?" },
			{ "Create_Exposed_Col_Builtin", "Create the database column {0} in table {1} for the built-in field {2}?" },
			{ "Create_Exposed_Col_Title", "Create Exposed Column" },
			{ "Data_View_Based", "Data View Based" },
			{ "Error_Reading_File", "Error Reading File" },
			{ "Existing_Exposed_Field", "Table {0}: field {1} is already shown as column {2}; column {3} was not created." },
			{ "Exposed_Col_Errors", "Some database columns could not be created:\n" },
			{ "Filters", "Filters" },
			{ "Formatting", "Formatting" },
			{ "Formulas", "Formulas" },
			{ "IncompitableTableDef", "The table {0} does not match the table of the same name already loaded." },
			{ "Invalid_Exposed_Col_Name", "The column name {0} (table {1}, field {2}) is not valid." },
			{ "Jobs_will_not_run", "The jobs will not run until a job server is started." },
			{ "One_or_more_CFG_sections_have", "One or more sections of the file were written by version {0} and were skipped:\n" },
			{ "Over_Alloc", "Over-allocation" },
			{ "Pooled_Risk", "Pooled Risk" },
			{ "Porfolio_changes_have_been", "Portfolio changes have been saved. Generate the project data of the portfolios now?" },
			{ "Preferences", "Preferences" },
			{ "Report_Categories", "Report Categories" },
			{ "Reports", "Reports" },
			{ "Resource_Leveling", "Resource Leveling" },
			{ "Shared_Field_Attributes", "Shared Field Attributes" },
			{ "Solutions", "Solutions" },
			{ "The_Generate_Project_Data", "The Generate Project Data job has been started." },
			{ "The_configuration_file_you", "The configuration file was written by version {0}, which is newer than this version ({1})." },
			{ "The_file_you_selected_does", "The file you selected does not hold a configuration." },
			{ "The_file_you_selected_to_open", "The file you selected to open could not be read." },
			{ "The_following_linked_reports", "The following linked items are not selected:\n " },
			{ "There_is_already_a_field_called", "There is already a field called {0} ({1})." },
			{ "User_Defined", "User Defined" },
			{ "_0_is_currently_locked_by", "{0} is currently locked by {1}." },
		};
	}
}
