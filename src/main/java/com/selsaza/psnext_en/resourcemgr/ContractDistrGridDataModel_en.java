/*
 * Maps two keys to English category and field column captions for a contract distribution grid.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.ContractDistrGridDataModel.
 */
public class ContractDistrGridDataModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys and values are identical here, but lookups still match on the key, so only the
     * right-hand text may be translated.
     */
    static final Object[][] contents = {
        { "Category", "Category" },
        { "Field", "Field" },
    };
}
