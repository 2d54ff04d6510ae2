/*
 * Supplies English title, button, prompt and warning text for ResourceBundle lookup.
 */
package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.GenerateBatchEmailDlg. */
public class GenerateBatchEmailDlg_en extends ListResourceBundle {
	@Override
	protected Object[][] getContents() {
		// Every value is plain text with no braces, so none of it needs MessageFormat before
		// display.
		return new Object[][] {
			{ "Dialog_title", "Batch E-mail Job" },
			{ "Batch_emails", "Batch e-mails to send:" },
			{ "OK", "OK" },
			{ "Cancel", "Cancel" },
			{ "Select_an_email", "Please select at least one batch e-mail." },
		};
	}
}
