/*
 * Supplies the one English text, a heading for cost categories, as a single-entry
 * ListResourceBundle table.
 */
package com.selsaza.psnext_en.costmgr;

import java.util.ListResourceBundle;

/**
 * English strings of costmgr.SampleCostCategory.
 */
public class SampleCostCategory_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cost_Category", "Cost Category" },
    };
}
