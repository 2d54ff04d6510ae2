package com.selsaza.psnext_en.importexport;

import java.util.ListResourceBundle;

/** English strings of importexport.XMLOptionDlg. */
public class XMLOptionDlg_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "File_schema", "File schema" },
			{ "XML_Import_Options", "XML Import Options" },
		};
	}
}
