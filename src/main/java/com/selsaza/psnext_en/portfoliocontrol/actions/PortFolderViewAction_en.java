/*
 * Gives English text for showing the portfolio folder: a label, a description, and a navigation
 * bar label that is plural, unlike the other two.
 */
package com.selsaza.psnext_en.portfoliocontrol.actions;

import java.util.ListResourceBundle;

/**
 * English strings of portfoliocontrol.actions.PortFolderViewAction.
 */
public class PortFolderViewAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Portfolio_Folder", "Portfolio Folder" },
        { "Show_the_Portfolio_Folder", "Show the Portfolio Folder" },
        { "PortfolioFolderNavbarLabel", "Portfolio Folders" },
    };
}
