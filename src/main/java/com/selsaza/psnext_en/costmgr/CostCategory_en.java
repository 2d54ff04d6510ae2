/*
 * Maps keys to English labels for a cost category record and its pending cost item and
 * organization fields, served by ListResourceBundle.
 */
package com.selsaza.psnext_en.costmgr;

import java.util.ListResourceBundle;

/**
 * English strings of costmgr.CostCategory.
 */
public class CostCategory_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are matched exactly and case-sensitively, so "Name" and "name" would be different
     * entries.
     */
    static final Object[][] contents = {
        { "Accounting_Code", "Accounting Code" },
        { "CostItemRefFld", "Cost Item Ref" },
        { "Cost_Category", "Cost Category" },
        { "Mapped_Pending", "Mapped Pending" },
        { "Name", "Name" },
        { "Organization", "Organization" },
        { "Pending_Cost_Item", "Pending Cost Item" },
        { "Pending_Organization", "Pending Organization" },
    };
}
