/*
 * English labels for collaboration setup: issue and document options, a search server address with
 * its URL format error, and the rebuild and save prompts.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.CollaborationSetupPlugin. */
public class CollaborationSetupPlugin_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Each row is a key and its text; keys must match what callers ask for exactly, or
		// getString throws MissingResourceException.
		return new Object[][] {
			{ "Collaboration_Issues", "Collaboration Issues" },
			{ "Document_Options", "Document Options" },
			{ "Documents", "Documents" },
			{ "Incorrect_URL_format", "Incorrect URL format" },
			{ "Rebuild_contents", "Rebuild contents" },
			{ "Save_Changes", "Save Changes" },
			{ "Solr_server_address", "Solr server address" },
			{ "Use_Solr_for_doc_searches", "Use Solr for doc searches" },
			{ "You_must_save_your_changes", "You must save your changes" },
		};
	}
}
