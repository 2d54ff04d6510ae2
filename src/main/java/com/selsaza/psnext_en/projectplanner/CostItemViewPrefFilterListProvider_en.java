/*
 * Supplies the single English label "Cost Item" for a cost item filter list provider, looked up by
 * key through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.CostItemViewPrefFilterListProvider.
 */
public class CostItemViewPrefFilterListProvider_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cost_Item", "Cost Item" },
    };
}
