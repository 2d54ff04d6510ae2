/*
 * Maps lookup keys to English text for ResourceBundle, including size labels with {0} and {1}
 * slots and two HTML fragments that open and close the same tags so other text can sit between
 * them.
 */
package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.AttachmentItem. */
public class AttachmentItem_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Through MessageFormat, arguments 640 and 480 turn {0} x {1} into 640 x 480, and 2048
		// with {0} bytes gives 2,048 bytes under an English locale.
		return new Object[][] {
			{ "Are_you_sure_you_wish", "Are you sure you wish" },
			{ "Bad_attachment_msg", "Bad attachment msg" },
			{ "Can_not_open_temp_output_file_0", "Can not open temp output file {0}" },
			{ "ConfirmDelete", "Confirm delete" },
			{ "Confirm_overwrite", "Confirm overwrite" },
			{ "Delete", "Delete" },
			{ "DeleteImageWarning", "Delete image warning" },
			{ "DeleteWarning", "Delete warning" },
			{ "Edit", "Edit" },
			{ "Open", "Open" },
			{ "Save_As_", "Save as" },
			{ "_BR_", "<br>" },
			{ "_CENTER_HTML_", "</center></html>" },
			{ "_HTML_CENTER_", "<html><center>" },
			{ "_WxH_", "{0} x {1}" },
			{ "_bytes_", "{0} bytes" },
			{ "_k_", "{0} K" },
		};
	}
}
