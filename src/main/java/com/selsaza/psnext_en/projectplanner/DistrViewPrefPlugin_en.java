/*
 * Provides English tab and section titles for distribution view preferences, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.DistrViewPrefPlugin.
 */
public class DistrViewPrefPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * DistrTab and SprdShtTab map abbreviated keys to full words. Rows need not be sorted, because
     * lookup goes through a hash map.
     */
    static final Object[][] contents = {
        { "Approval", "Approval" },
        { "Category", "Category" },
        { "DistrTab", "Distribution" },
        { "Filters_and_Sorting", "Filters and Sorting" },
        { "Projects", "Projects" },
        { "SprdShtTab", "Spreadsheet" },
        { "Page_Setup", "Page Setup" },
    };
}
