/*
 * English texts for the document search index dialog: the clear and rebuild actions, their
 * confirmation warnings and a count of indexed documents.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.CollaborationSolrDialog. */
public class CollaborationSolrDialog_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Documents_currently_indexed takes two arguments: "Sales" and 120 give "Documents of
		// Sales currently indexed: 120". Close and Help repeat keys found in other bundles but are
		// resolved only within this one.
		return new Object[][] {
			{ "Clear_", "Clear" },
			{ "Clear_Solr_Document_Data_", "Clear Solr Document Data" },
			{ "Close", "Close" },
			{ "Documents_currently_indexed", "Documents of {0} currently indexed: {1}" },
			{ "Help", "Help" },
			{ "Rebuild_", "Rebuild" },
			{ "Rebuild_Solr_Contents", "Rebuild Solr Contents" },
			{ "Rebuild_Solr_Document_Data_", "Rebuild Solr Document Data" },
			{ "Rebuild_starting_at_document", "Rebuild starting at document" },
			{ "WARNING_clear", "This removes every document of the domain from the search index. Go on?" },
			{ "WARNING_rebuild", "This indexes the documents again, starting at the document given. Go on?" },
		};
	}
}
