/*
 * Supplies the single English message Ran out of file, looked up by key.
 */
package com.selsaza.psnext_en.importexport;

import java.util.ListResourceBundle;

/** English strings of importexport.XMLInputStream. */
public class XMLInputStream_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Ran_out_of_file", "Ran out of file" },
		};
	}
}
