/*
 * Supplies one English text, the label for a cost item, in a single-entry ListResourceBundle
 * table.
 */
package com.selsaza.psnext_en.costmgr;

import java.util.ListResourceBundle;

/**
 * English strings of costmgr.SampleCost.
 */
public class SampleCost_en extends ListResourceBundle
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
