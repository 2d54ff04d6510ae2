/*
 * Supplies the single English label {0} Fields, whose placeholder a caller has to fill.
 */
package com.selsaza.psnext_en.importexport;

import java.util.ListResourceBundle;

/** English strings of importexport.XMLExportSection. */
public class XMLExportSection_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "_0_Fields", "{0} Fields" },
		};
	}
}
