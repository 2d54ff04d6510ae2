/*
 * Provides English sort-menu and title text for a cost item distribution view, served by key via
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.CostItemDistrView.
 */
public class CostItemDistrView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys such as Sort_by_ end in an underscore while their values do not, and lookups must use
     * the key exactly as written.
     */
    static final Object[][] contents = {
        { "Also_sort_by_", "Also sort by" },
        { "Change_sort_direction", "Change sort direction" },
        { "Cost_Item", "Cost Item" },
        { "CstItemLstName", "Cost Utilization" },
        { "Page_Setup", "Page Setup" },
        { "Re_sort", "Re-sort" },
        { "Sort_by_", "Sort by" },
        { "Stop_sorting_by_", "Stop sorting by" },
    };
}
