/*
 * English names for kinds of fields and attributes, the XML file-type label, and a message
 * requiring that the output file name end in .xml, all served by key through ListResourceBundle.
 */
package com.selsaza.psnext_en.importexport;

import java.util.ListResourceBundle;

/** English strings of importexport.XML. */
public class XML_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "ExtendAttributeInfo", "Extended attributes" },
			{ "Kind_Dated", "Kind Dated" },
			{ "Kind_Distr", "Distribution" },
			{ "Kind_List", "Kind List" },
			{ "Kind_Normal", "Kind Normal" },
			{ "Kind_Organization", "Kind Organization" },
			{ "Kind_Resource", "Kind Resource" },
			{ "Kind_Rich_Text", "Kind Rich" },
			{ "Kind_URL", "Kind URL" },
			{ "Kind_Undefined", "Kind Undefined" },
			{ "Kind_User", "Kind User" },
			{ "Not_XML_Ext", "The name of the file to write must end in .xml." },
			{ "XML_Files", "XML Files" },
		};
	}
}
