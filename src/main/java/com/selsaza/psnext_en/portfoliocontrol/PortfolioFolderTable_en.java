/*
 * Provides one English string, "All Portfolio Folders", under the key "rootName" for the portfolio
 * folder table.
 */
package com.selsaza.psnext_en.portfoliocontrol;

import java.util.ListResourceBundle;

/**
 * English strings of portfoliocontrol.PortfolioFolderTable.
 */
public class PortfolioFolderTable_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "rootName", "All Portfolio Folders" },
    };
}
