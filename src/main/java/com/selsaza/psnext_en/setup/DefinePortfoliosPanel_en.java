/*
 * English texts for the portfolio panel: dialog buttons, pick list actions, and the save prompt
 * and job notice that the ConfigItems bundle repeats under the same keys. Because the bundles are
 * separate, a change of wording must be made in each copy.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.DefinePortfoliosPanel. */
public class DefinePortfoliosPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		// Copy1 keeps its leading space, " Copy", so when it is joined after other text a space
		// stays in front of the word.
		return new Object[][] {
			{ "CancelBtn", "Cancel" },
			{ "Copy1", " Copy" },
			{ "CreatePickListDesc", "Create a pick list" },
			{ "CreatePickListMnu", "Create Pick List" },
			{ "HelpBtn", "Help" },
			{ "OKBtn", "OK" },
			{ "Pick_List_Portfolio", "Pick List Portfolio" },
			{ "Pick_list_field_", "Pick list field" },
			{ "Porfolio_changes_have_been", "Portfolio changes have been saved. Generate the project data of the portfolios now?" },
			{ "Portfolio", "Portfolio" },
			{ "Portfolio_list", "Portfolio list" },
			{ "Portfolios", "Portfolios" },
			{ "The_Generate_Project_Data", "The Generate Project Data job has been started." },
		};
	}
}
