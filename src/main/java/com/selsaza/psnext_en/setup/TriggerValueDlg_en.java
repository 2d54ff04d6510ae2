/*
 * English labels, button texts and titles of the trigger value dialog, including a read-only
 * title.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.TriggerValueDlg. */
public class TriggerValueDlg_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// ROTitle and Title are separate keys, so "Trigger Values (read only)" and the plain title
		// can differ freely.
		return new Object[][] {
			{ "Allow_updates_of_this_database", "Allow updates of this database" },
			{ "CancelBtn", "Cancel" },
			{ "CloseBtn", "Close" },
			{ "CommentBtn", "Comment" },
			{ "CommentDlgTitle", "Comment" },
			{ "HelpBtn", "Help" },
			{ "OKBtn", "OK" },
			{ "ROTitle", "Trigger Values (read only)" },
			{ "Title", "Title" },
			{ "Update_Context_", "Update Context" },
			{ "Use_Field_", "Use Field" },
			{ "Use_Formula_", "Use Formula" },
		};
	}
}
