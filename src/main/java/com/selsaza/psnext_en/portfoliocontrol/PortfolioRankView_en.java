/*
 * Supplies English column and header text for the portfolio ranking view. Most words appear twice,
 * once under a plain key and once under a key wrapped in underscores, and both forms map to the
 * same words.
 */
package com.selsaza.psnext_en.portfoliocontrol;

import java.util.ListResourceBundle;

/**
 * English strings of portfoliocontrol.PortfolioRankView.
 */
public class PortfolioRankView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The key "Criteria Weight" contains a space, so it must be requested with that space.
     * "_COMBINED_" and "_Manager_Record_" are the only underscore keys without a plain twin.
     */
    static final Object[][] contents = {
        { "Criteria", "Criteria" },
        { "Criteria Weight", "Criteria Weight" },
        { "No_Ranking", "There is no ranking for this folder." },
        { "Portfolio", "Portfolio" },
        { "Project", "Project" },
        { "Rank", "Rank" },
        { "Status", "Status" },
        { "User", "User" },
        { "_COMBINED_", "COMBINED" },
        { "_Criteria_", "Criteria" },
        { "_Manager_Record_", "Manager Record" },
        { "_Portfolio_", "Portfolio" },
        { "_Project_", "Project" },
        { "_User_", "User" },
    };
}
