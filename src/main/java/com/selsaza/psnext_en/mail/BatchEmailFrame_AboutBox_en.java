/*
 * Provides four English dialog strings for ResourceBundle lookup.
 */
package com.selsaza.psnext_en.mail;

import java.util.ListResourceBundle;

/** English strings of mail.BatchEmailFrame_AboutBox. */
public class BatchEmailFrame_AboutBox_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// The version value puts {1} before {0}, so MessageFormat with arguments A and B yields
		// Version B A.
		return new Object[][] {
			{ "Copyright_c_2003", "Copyright c 2003" },
			{ "OK", "Ok" },
			{ "Servlet_URL_path_", "Servlet url path" },
			{ "Version_1_0", "Version {1} {0}" },
		};
	}
}
