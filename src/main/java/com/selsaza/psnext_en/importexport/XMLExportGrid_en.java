/*
 * English column headers and a Clear label for a grid of XML export fields. BlankCol is a single
 * space, not empty text.
 */
package com.selsaza.psnext_en.importexport;

import java.util.ListResourceBundle;

/** English strings of importexport.XMLExportGrid. */
public class XMLExportGrid_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
        { "BlankCol", " " },
        { "Clear", "Clear" },
        { "Element_Name", "Element" },
        { "Node", "Node" },
        { "Section_Name", "Section" },
        { "Tag_Name", "Tag" },
		};
	}
}
