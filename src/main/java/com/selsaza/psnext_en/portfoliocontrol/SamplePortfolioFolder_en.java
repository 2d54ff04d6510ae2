/*
 * Supplies English labels for a sample portfolio folder: its title, a permissions heading, and the
 * four plural labels Managers, Rankers, Readers and Writers.
 */
package com.selsaza.psnext_en.portfoliocontrol;

import java.util.ListResourceBundle;

/**
 * English strings of portfoliocontrol.SamplePortfolioFolder.
 */
public class SamplePortfolioFolder_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Managers", "Managers" },
        { "Permissions", "Permissions" },
        { "Portfolio_Folder", "Portfolio Folder" },
        { "Rankers", "Rankers" },
        { "Readers", "Readers" },
        { "Writers", "Writers" },
    };
}
