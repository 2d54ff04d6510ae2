/*
 * Holds two English error strings for ResourceBundle lookup; a key not listed here goes to the
 * parent bundle, then fails with MissingResourceException.
 */
package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.BatchEmailApp. */
public class BatchEmailApp_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Log_missing", "Log missing" },
			{ "ServletURL_missing", "Servlet URL missing" },
		};
	}
}
