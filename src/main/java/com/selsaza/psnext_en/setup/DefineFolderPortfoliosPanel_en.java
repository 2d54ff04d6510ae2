/*
 * Four English labels for the portfolio folder panel; permDesc holds the longer description, "Set
 * the permissions", that goes with the Set_Permissions label.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/** English strings of setup.DefineFolderPortfoliosPanel. */
public class DefineFolderPortfoliosPanel_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "PortfolioFolder", "Portfolio Folder" },
			{ "Portfolio_Folders", "Portfolio Folders" },
			{ "Set_Permissions", "Set Permissions" },
			{ "permDesc", "Set the permissions" },
		};
	}
}
