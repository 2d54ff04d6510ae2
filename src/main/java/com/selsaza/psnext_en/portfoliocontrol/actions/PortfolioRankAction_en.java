/*
 * Gives the English name, title and description for the ranking action; "Ranking" and
 * "Ranking_Title" share the same text but are looked up separately.
 */
package com.selsaza.psnext_en.portfoliocontrol.actions;

import java.util.ListResourceBundle;

/**
 * English strings of portfoliocontrol.actions.PortfolioRankAction.
 */
public class PortfolioRankAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Ranking", "Ranking" },
        { "Ranking_Title", "Ranking" },
        { "Show_the_ranking", "Show the ranking" },
    };
}
