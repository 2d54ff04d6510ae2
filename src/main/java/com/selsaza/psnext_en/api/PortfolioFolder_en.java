/*
 * English texts for api.PortfolioFolder messages about the root and same portfolio folder,
 * membership and access, plus the Portfolio_Folder label. All values are plain text without
 * placeholders.
 */
package com.selsaza.psnext_en.api;

import java.util.ListResourceBundle;

/** English strings of api.PortfolioFolder. */
public class PortfolioFolder_en extends ListResourceBundle
{
	@Override
	protected Object[][] getContents()
	{
		return new Object[][] {
			{ "Portfolio_Folder", "Portfolio folder" },
			{ "The_root_portfolio_folder_may", "The root portfolio folder may" },
			{ "The_same_portfolio_folder_may", "The same portfolio folder may" },
			{ "This_portfolio_folder_is", "This portfolio folder is" },
			{ "You_do_not_have_access_to", "You do not have access to" },
		};
	}
}
