/*
 * Supplies English text for the shared frame of the setup screens. It covers file, view and tools
 * menus and commands, edit-mode and read-only title forms, and unsaved-change prompts. It also
 * holds the fields of a file signature check, such as signer, issuer, validity and certificate
 * names.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.SetupComponent. */
public class SetupComponent_en extends ListResourceBundle
{
	/**
	 * ListResourceBundle calls this on the first lookup of a key and builds its own table from the
	 * rows.
	 */
	@Override
	protected Object[][] getContents()
	{
		// Edit_Mode_Title and Read_Only_Title put {0} before the mode, so with MessageFormat and
		// Workflows they read Workflows - Edit Mode. You_have_selected_to_save takes two
		// extensions as {0} and {1}. If an apostrophe is ever added to such a patterned value,
		// MessageFormat needs it doubled.
		return new Object[][] {
			{ "A_problem_occurred_while_leaving", "A problem occurred while leaving" },
			{ "CN_Label", "Common Name" },
			{ "Configuration_Option_For", "Configuration Option For" },
			{ "Contains_Unsigned", "Contains Unsigned" },
			{ "Continue", "Continue" },
			{ "Design_Mode", "Design Mode" },
			{ "Edit_Mode", "Edit Mode" },
			{ "Edit_Mode1", "Edit Mode" },
			{ "Edit_Mode_Title", "{0} - Edit Mode" },
			{ "Expired", "Expired" },
			{ "Expires_On", "Expires On" },
			{ "Export_File", "Export File" },
			{ "File", "File" },
			{ "File_Sig_Info", "File Signature" },
			{ "File_Signed", "File Signed" },
			{ "File_Unsigned", "File Unsigned" },
			{ "File_Unsigned_Continue", "The file is not signed. Continue anyway?" },
			{ "Help", "Help" },
			{ "Import_File", "Import File" },
			{ "Issued_On", "Issued On" },
			{ "Issuer_Label", "Issued by:" },
			{ "Localize", "Localize" },
			{ "Localize_Tip", "Localize" },
			{ "Missing_Signatures", "Missing Signatures" },
			{ "No", "No" },
			{ "Not_Verified", "Not Verified" },
			{ "Not_Yet_Valid", "Not Yet Valid" },
			{ "Not_part_of_cert", "Not part of cert" },
			{ "OU_Label", "Organizational Unit" },
			{ "O_Label", "Organization" },
			{ "Open_XML", "Open XML" },
			{ "Open_an_XML", "Open an XML" },
			{ "Options", "Options" },
			{ "Please_choose_a_component", "Please choose a component" },
			{ "Read_Only_Title", "{0} - Read Only" },
			{ "Refresh_Data", "Refresh Data" },
			{ "Refresh_F5", "Refresh" },
			{ "Save1", "Save the changes" },
			{ "Save_As_XML", "Save As XML" },
			{ "Save_as_an", "Save as an" },
			{ "Save_changes_", "Save changes" },
			{ "Save_ctrlS", "Save" },
			{ "Self_Signed", "Self Signed" },
			{ "Show_options_dialog", "Show options dialog" },
			{ "Signer_Label", "Signed by:" },
			{ "Tools", "Tools" },
			{ "Unable_to_lock_0_", "Unable to lock {0}" },
			{ "Unsaved_Changes", "Unsaved Changes" },
			{ "Validity", "Validity" },
			{ "Verified", "Verified" },
			{ "View", "View" },
			{ "View_Help1", "View Help" },
			{ "View_Help_F1", "View Help" },
			{ "Yes", "Yes" },
			{ "You_can_only_open_files_with", "You can only open files with" },
			{ "You_have_selected_to_save", "You have selected to save a file that is neither {0} nor {1}. Give the file name one of these extensions." },
			{ "_Edit", "Edit" },
		};
	}
}
