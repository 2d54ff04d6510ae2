/*
 * Maps the keys used by the ReportsUserOptionsDialogPlugin code to English text as a
 * ListResourceBundle. ResourceBundle.getBundle picks it for an English locale under the matching
 * base name, and getString reads entries from the lookup built from getContents, falling back to a
 * parent bundle for keys not listed here.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportsUserOptionsDialogPlugin.
 */
public class ReportsUserOptionsDialogPlugin_en extends ListResourceBundle
{
    /**
     * Returns the shared static rows. A null key or value among them makes the ListResourceBundle
     * load fail with a NullPointerException.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "_Default_1" uses argument index 1 and "_Default_2" uses index 2. MessageFormat with the
     * arguments ("a", "b", "c") gives "Default b" and "Default c". If fewer arguments are passed,
     * the text keeps the placeholder as written. The "Loc" and "Ovr" keys come in pairs, one pair
     * for each project or resource setting, and each key resolves on its own.
     */
    static final Object[][] contents = {
        { "Blank_names_are_not_allowed", "Blank names are not allowed" },
        { "Data_Tree_Filter_Controls", "Data Tree Filter Controls" },
        { "Duplicate_names_are_not_allowed", "Duplicate names are not allowed" },
        { "Favorite_for_home_page_", "Favorite for home page" },
        { "Initial_Value", "Initial Value" },
        { "Initial_view_choice_", "Initial view choice" },
        { "Location", "Location" },
        { "Project_Filter_", "Project Filter" },
        { "Project_Status_", "Project Status" },
        { "Project_Version_", "Project Version" },
        { "Projects", "Projects" },
        { "Reports_Favorites", "Reports Favorites" },
        { "Resource_Filter", "Resource Filter" },
        { "Resource_Status_", "Resource Status" },
        { "Resources", "Resources" },
        { "Static_Reports", "Static Reports" },
        { "_Default_", "Default" },
        { "_Default_1", "Default {1}" },
        { "_Default_2", "Default {2}" },
        { "_No_home_page_", "Nohome page" },
        { "bFavDelete", "B Fav Delete" },
        { "bFavDown", "B Fav Down" },
        { "bFavRename", "B Fav Rename" },
        { "bFavUp", "B Fav Up" },
        { "cbHomePage", "Cb Home Page" },
        { "cbInitialView", "Cb Initial View" },
        { "cbPrjFilterLoc", "Cb Prj Filter Loc" },
        { "cbPrjFilterOvr", "Cb Prj Filter Ovr" },
        { "cbPrjStatusLoc", "Cb Prj Status Loc" },
        { "cbPrjStatusOvr", "Cb Prj Status Ovr" },
        { "cbPrjVersionLoc", "Cb Prj Version Loc" },
        { "cbPrjVersionOvr", "Cb Prj Version Ovr" },
        { "cbResFilterLoc", "Cb Res Filter Loc" },
        { "cbResFilterOvr", "Cb Res Filter Ovr" },
        { "cbResStatusLoc", "Cb Res Status Loc" },
        { "cbResStatusOvr", "Cb Res Status Ovr" },
    };
}
