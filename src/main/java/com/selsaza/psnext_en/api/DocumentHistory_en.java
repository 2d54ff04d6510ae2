/*
 * English text for the single api.DocumentHistory message, keyed The_logged_in_user_does_not,
 * looked up through ResourceBundle.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.DocumentHistory. */
public class DocumentHistory_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "The_logged_in_user_does_not", "The logged in user does not" },
		};
	}
}
