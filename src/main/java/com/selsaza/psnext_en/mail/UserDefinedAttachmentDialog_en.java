/*
 * Holds eleven English labels and validation messages for ResourceBundle lookup.
 */
package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.UserDefinedAttachmentDialog. */
public class UserDefinedAttachmentDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Keys are case-sensitive: OK maps to Ok here, and a lookup of Ok or ok would miss and
		// fall to the parent bundle.
		return new Object[][] {
			{ "Blank_content", "Blank content" },
			{ "Cancel", "Cancel" },
			{ "Content_label", "Content label" },
			{ "Dialog_title", "Dialog title" },
			{ "Filename", "Filename" },
			{ "Help", "Help" },
			{ "Improper_MIME_type", "Improper mime type" },
			{ "Invalid_MIME_type", "Invalid mime type" },
			{ "Invalid_filename", "Invalid filename" },
			{ "Mime_type", "Mime type" },
			{ "OK", "Ok" },
		};
	}
}
