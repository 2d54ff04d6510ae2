/*
 * Maps the keys of an e-mail item dialog to English text for ResourceBundle lookup: buttons, field
 * labels and validation messages, each returned as written.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.EmailItemDialog. */
public class EmailItemDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Two messages end in a line break that is part of the text. Invalid_email_address_0 has a
		// {0} slot, which MessageFormat given a@b turns into Invalid email address a@b.
		return new Object[][] {
			{ "BlankNameErr", "Please enter a name." },
			{ "Cancel", "Cancel" },
			{ "Cc...", "Cc..." },
			{ "Close", "Close" },
			{ "Close_without_saving", "Close without saving" },
			{ "Contents_must_not_be_blank_n", "Contents must not be blank\n" },
			{ "Email_Details_Dialog", "Email Details Dialog" },
			{ "HTML_based", "HTML based" },
			{ "Help", "Help" },
			{ "Include_header", "Include header" },
			{ "Invalid_email_address_0", "Invalid email address {0}" },
			{ "Loop_within_loop", "Loop within loop" },
			{ "Name_", "Name" },
			{ "Name_must_be_unique", "Name must be unique" },
			{ "OK", "Ok" },
			{ "Send", "Send" },
			{ "Subject_", "Subject" },
			{ "Subject_line_must_not_be_blank_n", "Subject line must not be blank\n" },
			{ "To...", "To..." },
			{ "To_recipients_blank", "To recipients blank" },
			{ "Unbalanced_BeginEnd_tags", "Unbalanced Begin End tags" },
			{ "Cc_recipients", "Cc recipients" },
			{ "To_recipients", "To recipients" },
		};
	}
}
