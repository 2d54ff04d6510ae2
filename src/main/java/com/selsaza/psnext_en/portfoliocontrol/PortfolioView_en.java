/*
 * Supplies English labels and messages for the portfolio view: menu entries, a page setup label,
 * permission labels, and titles for lock and newer-version problems.
 */
package com.selsaza.psnext_en.portfoliocontrol;

import java.util.ListResourceBundle;

/**
 * English strings of portfoliocontrol.PortfolioView.
 */
public class PortfolioView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Some keys carry suffixes that the text drops. "Open_Objective_Projects_ctrlO" maps to text
     * without the shortcut, and "Save_changes_" maps to text without a trailing mark.
     */
    static final Object[][] contents = {
        { "A_problem_occured_while_leaving", "A problem occured while leaving" },
        { "Open_Objective_Projects_ctrlO", "Open Objective Projects" },
        { "Page_Setup", "Page Setup" },
        { "Perm", "Perm" },
        { "Portfolio_Folder", "Portfolio Folder" },
        { "Save_changes_", "Save changes" },
        { "Spreadsheet", "Spreadsheet" },
        { "_No_Objective_Projects_available_", "No Objective Projects available" },
        { "lockProblem", "Lock Problem" },
        { "newerVersion", "Newer Version" },
        { "Open_all_Objective_Projects", "Open all Objective Projects" },
        { "setPerm", "Set Perm" },
    };
}
