/*
 * Holds a single English error message; any other key is resolved through the parent bundle or
 * raises MissingResourceException.
 */
package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.EmailUserOptions. */
public class EmailUserOptions_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Null_database_loadLoggedInEmailUsers", "Null database load logged in email users" },
		};
	}
}
